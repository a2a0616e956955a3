/*
 * Defines the table names, column names and content Uris that BrowserProvider builds its schema
 * from and routes requests by. Each nested class describes one table: its TABLE_NAME is the path
 * of its CONTENT_URI under the authority PACKAGE_NAME plus .browser, and the provider reads that
 * path back as the first segment to pick the table and its database. Browser holds only name
 * strings, with no table or Uri.
 */
package provider;

import android.net.Uri;

public class DataStore{
    public static final String PACKAGE_NAME="moe.browser";

    /**
     * Stored in the adblock database; pattern is UNIQUE there, so each pattern appears in one row.
     */
    public static class AD{
        public static final String _ID="_id",TYPE="type",PATTERN="pattern",TABLE_NAME="ad";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class History{
        public static final String _ID="_id",URL="url",TITLE="title",TIME="time";
        /**
         * The provider creates and routes this table under the name historys, so the string must
         * match what the browser database holds.
         */
        public static final String TABLE_NAME="historys";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class Search{
        public static final String _ID="_id",KEY="key",TIME="time";
        public static final String TABLE_NAME="search";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class Bookmarks{
        public static final String _ID="_id",URL="url",TITLE="title",TIME="time",PARENT="parent";
        public static final String ICON="icon";
        /**
         * In the schema, type defaults to 0 and parent is plain text; icon is a blob column added
         * by a later migration step.
         */
        public static final String ORDER_NUM="ordernum",TYPE="type";
        public static final String TABLE_NAME="bookmarks";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class UserAgents{
        public static final String _ID="_id",USERAGENT="useragent",TITLE="title",TIME="time";
        public static final String TABLE_NAME="useragents";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class Scheme{
        public static final String _ID="_id";
        public static final String SCHEME="scheme",IGNORE="ignore";
        public static final String TABLE_NAME="schemes";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class Home{
        /**
         * time was added by a later migration, and rows present at that point got their own _id as
         * time.
         */
        public static final String _ID="_id",TIME="time";
        public static final String NAME="name",URI="uri",ICON="icon";
        public static final String TABLE_NAME="home";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class SearchEngine{
        public static final String _ID="_id";
        public static final String NAME="name",URI="uri";
        public static final String TABLE_NAME="engines";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    /**
     * Kept in the adblock file next to AD; path and url are each UNIQUE, and the table is
     * recreated empty when that file is below version 2.
     */
    public static class ADONLINE{
        public static final String _ID="_id",PATH="path",URL="url",VERSION="version",TITLE="title",ENABLED="enabled",UPDATED_TIME="updated_time";
        public static final String TABLE_NAME="adonline";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class Settings{
        /**
         * key is UNIQUE, and the provider adds key and value query parameters to change
         * notifications for this table.
         */
        public static final String _ID="_id",KEY="key",VALUE="value";
        public static final String TABLE_NAME="settings";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    public static class JavaScript{
        /**
         * script_id was added in the second step of the javascript database; js is UNIQUE.
         */
        public static final String _ID="_id",NAME="name",AREA="area",JS="js",SCRIPT_ID="script_id";
        public static final String TABLE_NAME="javascript";
        public static final Uri CONTENT_URI=Uri.parse("content://"+PACKAGE_NAME+".browser/"+TABLE_NAME);
    }

    /**
     * Only name strings; no table or Uri is declared for this class.
     */
    public static class Browser{
        public static final String CAPTURE="capture",PROXY="proxy",USERAGENT="useragent",DESKTOP="desktop",COMMONRULE="commonRule",STRONGBLOCK="strongBlock",TEXT_ZOOM="text_zoom",WEBPAGE_TRANSPARENT="webpage_transparent";
        public static final String TAG_LAYOUT="tag_layout",HOME_PAGE="homepage",WALLPAPER="wallpaper",FASTSHOW="fastShow",ANIMEFADE="animeFade",HIDE_WINDOWS="hide_windows",PULLREFRESH="pullRefresh";
        public static final String SEARCH_ENGINE="search_engine",CLIPBOARD="clipboard",PROTECT="protect",FLOATELEMENT="float_element";
        public static final String HIDE_INPUT_BOX="hide_input_box",COLOR_FILTER="color_filter";
        public static final String CACHEINFINITE="cache_infinite",STATICCACHE="static_cache",SERVICEWORKER="serviceworker",PRIVATE_MODE="private_mode",PRIVATE="private",ADBLOCK_SWITCH="adblock_switch";
    }
}
