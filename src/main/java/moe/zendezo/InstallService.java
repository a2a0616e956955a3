/*
 * Install copies the file into a new installer session on a thread of its own and commits it. The
 * result comes back as a new start of this same service. For Status, only the pending-user-action
 * result is acted on; every other result is ignored.
 */
package moe.zendezo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import utils.MLog;

/**
 * Installs a downloaded .apk through the PackageInstaller. Action "Install" takes the task id
 * (EXTRA_UID), its name (EXTRA_TITLE) and the file (EXTRA_TEXT); the installer's answer comes
 * back as action "Status", which asks the user to confirm.
 */
public class InstallService extends Service {
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if ("Install".equals(intent.getAction())) {
			new Thread() {
				@Override
				public void run() {
					install(intent.getIntExtra(Intent.EXTRA_UID, 0), intent.getStringExtra(Intent.EXTRA_TITLE), new File(intent.getStringExtra(Intent.EXTRA_TEXT)));
				}
			}.start();
		} else if ("Status".equals(intent.getAction()) && intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			// EXTRA_INTENT is the confirmation screen the installer supplies.
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service.
			startActivity(((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		return START_NOT_STICKY;
	}

	private void install(int id, String name, File apk) {
		PackageInstaller installer = getPackageManager().getPackageInstaller();
		try {
			// MODE_FULL_INSTALL makes the session hold the whole package.
			int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			try (PackageInstaller.Session session = installer.openSession(sessionId)) {
				// The session entry is named by the task's name and sized to the file's length.
				try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite(name, 0, apk.length())) {
					byte[] buffer = new byte[64 * 1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					// The written bytes are flushed to disk before the session is committed.
					session.fsync(out);
				}
				Intent status = new Intent(this, InstallService.class).setAction("Status");
				// The task id is the PendingIntent request code, so each task gets its own status
				// intent. On Android 12 and later the mutability flag must be given; the intent is
				// made mutable so the installer can add its status extras.
				session.commit(PendingIntent.getService(this, id, status, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0).getIntentSender());
			}
		} catch (IOException e) {
			MLog.log(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
