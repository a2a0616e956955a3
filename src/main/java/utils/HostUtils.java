/*
 * Tests whether strings look like host names or IPv4 addresses, and finds a host's root domain
 * against a static set of suffixes. initHosts fills that set from an asset file, so getRootHost
 * and isRootHost see suffixes only after it has run.
 */
package utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Pattern;

public class HostUtils {

    static char[] hostChars = "0123456789abcdefghijklmnopqrstuvwxyz.-_".toCharArray();

    /**
     * Matches CJK characters, letters, digits, dots or hyphens, then a dot and an alphanumeric
     * label. An optional '/' path or a colon with up to five port digits may follow.
     */
    static Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5a-zA-Z0-9\\.\\-]{1,}\\.[a-zA-Z0-9]{1,}(/.*?|:[0-9]{1,5}|)");

    public static void initHosts(Context context){
        BufferedReader br=null;
        try {
            // Blank lines and lines starting with '/' are skipped; an IOException ends loading
            // quietly, keeping what was read.
            br = new BufferedReader(new InputStreamReader(context.getAssets().open("effective_tld_names.dat")));
            String line;
            while ((line = br.readLine()) != null) {
                if(TextUtils.isEmpty(line))
                    continue;
                if(line.charAt(0)=='/')
                    continue;
                hosts.add(line.intern());
            }
        } catch (IOException e1) {
        }finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e1) {
            }
        }
    }

    static HashSet<String> hosts = new HashSet<>();

    public static boolean isHost(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        if (url.charAt(0) == '.')
            return false;
        if (url.charAt(0) == '-')
            return false;
        return pattern.matcher(url).matches();
    }

    /**
     * Every character must be in hostChars and a dot must appear. A leading '|' or '#' is rejected
     * before the scan.
     */
    public static boolean checkHost(String url) {
        if (url == null || url.length() == 0)
            return false;
        if (url.charAt(0) == '|')
            return false;
        if (url.charAt(0) == '#')
            return false;
        // hostChars holds only lowercase letters, so any uppercase character fails here.
        for (char c : url.toCharArray()) {
            if (!contains(hostChars, c)) {
                return false;
            }
        }
        if (url.lastIndexOf(".") == -1)
            return false;
        return true;
    }

    public static boolean isIpv4(String ip){
        // Each of the four parts must be 0 to 255 with no leading zero, so parts such as 256 or 01
        // fail.
        return ip.matches("((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))");
    }
    /**
     * Scans inward from both ends at once, so a needs no ordering.
     */
    public static boolean contains(char[] a, char key) {
        int low = 0;
        int high = a.length - 1;
        while (low <= high) {
            if(a[low]==key)
                return true;
            low++;
            if(a[high]==key)
                return true;
            high--;
        }
        return false;

    }

    public static String getRootHostByUrl(String url){
        Uri uri=Uri.parse(url);
        String host=uri.getHost();
        if(TextUtils.isEmpty(host))
            return null;
        try{
            return getRootHost(host);
        }catch (Exception ne){
            // Any exception from getRootHost is logged with the URL, and the plain host is
            // returned.
            MLog.log(url);
            return host;
        }
    }

    public static String getRootHost(String host){
        if(host==null)
            return null;
        String[] labels=host.split("\\.");
        StringBuilder suffix=new StringBuilder();
        suffix.append(labels[labels.length-1]);
        // Grows the suffix one label leftward and returns the first one not in hosts. Example:
        // with "co.uk" listed, "a.b.co.uk" gives "b.co.uk". A single-label host, or one whose
        // every suffix is listed, comes back whole.
        for(int i=labels.length-2;i>=0;i--){
            suffix.insert(0,labels[i]+".");
            // 说明已经到了根域名
            if(!hosts.contains(suffix.toString()))
                return suffix.toString();
        }
        return host;
    }

    public static boolean isRootHost(String host){
        return hosts.contains(host);
    }

}
