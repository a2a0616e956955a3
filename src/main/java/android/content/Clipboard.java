package android.content;

public class Clipboard extends ClipboardManager {
    Clipboard() {
    }

    /**
     * Only forwards to the deprecated superclass method; the annotation silences that warning.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setText(final CharSequence text) {
        super.setText(text);
    }
}
