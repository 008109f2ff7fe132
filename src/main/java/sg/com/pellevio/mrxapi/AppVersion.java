package sg.com.pellevio.mrxapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class queries the version number of the API with respect to source control.
 *
 */

@SuppressWarnings("PMD")
public final class AppVersion
{
    
    /**
     * Subversion keyword text. Everything up to and including "/SCM/" is stripped below, and the
     * rest is parsed for the branch or tag.
     */
    private static final String APP_SVNURL_RAW = "$Header: svn://svn.example/SCM/branches/NGR/8.4/Projects/MRXApi/src/sg/com/pellevio/mrxapi/AppVersion.java 11102 2016-09-20 19:37:22Z builduser $";
    
    private static final String APP_SVN_REVISION_RAW = "$Revision: 11102 $";
    

    
    /**
     * Groups: 1 = branches, trunk or tags; 2 and 3 = the next two path segments. A further "/"
     * must follow. For the path above: "branches", "NGR", "8.4".
     */
    private static final Pattern SVNBRANCH_PAT =
        Pattern.compile("(branches|trunk|tags)\\/([\\w\\.\\-]+)\\/([\\w\\.\\-]+)\\/.*");
    
    /**
     * Example: leaves "branches/NGR/8.4/Projects/MRXApi/src/...".
     */
    private static final String APP_SVNTAIL = APP_SVNURL_RAW.replaceFirst(".*\\/SCM\\/", "");
    
    private static String APP_BRANCHTAG = null;
    
    private static String APP_BRANCHTAG_NAME = null;
    
    /**
     * Example: "$Revision: 11102 $" becomes "11102".
     */
    private static final String APP_SVNREVISION =
        // Raw string looks like: "$Revision: 37094 $"
        APP_SVN_REVISION_RAW.replaceAll("\\$Revision:\\s*", "").replaceAll("\\s*\\$", "");

    static {
        // matches() needs the whole tail to fit, so a trunk path also needs two segments after
        // "trunk".
        Matcher m = SVNBRANCH_PAT.matcher(APP_SVNTAIL);
        if( ! m.matches()) {
            // A placeholder, so callers never receive null when the path does not match.
            APP_BRANCHTAG = "[Broken SVN Info]";
            APP_BRANCHTAG_NAME = "[Broken SVN Info]";
        }
        else {
            APP_BRANCHTAG = m.group(1);
            // On trunk the name is always "trunk". For branches and tags it is group 3, and group
            // 2 is not used.
            if(APP_BRANCHTAG.equals("trunk"))
                APP_BRANCHTAG_NAME = "trunk";
            else
                APP_BRANCHTAG_NAME = m.group(3);
        }
    }

    public static String tagOrBranchName() {
        return APP_BRANCHTAG_NAME;
    }
    
    /**
     * Example: "MRXApi  (8.4, svn revision=11102)".
     */
    public static String longStringVersion() {
        return new StringBuilder()
            .append("MRXApi")
            .append("  (")
            .append(tagOrBranchName())
            .append(", svn revision=").append(svnRevision())
            .append(")")
            .toString();
    }
    
    /**
     * Return the tag or branch name of the application
     * @return the tag or branch name of the application
     */
    public static String shortStringVersion() {
        return tagOrBranchName();
    }
    
    /**
     * Return full svn string &quot;$Header$&quot;, which contains full SVN repository,
     * SCM name, product family, product, version, and project directory as well as
     * the svn revision of the main project.
     * @return full svn string as stated above
     */
    public static String svnVersion() {
        return APP_SVNURL_RAW;
    }

    /**
     * Return SVN revision from which the build was derived
     * @return SVN revision
     */
    public static String svnRevision() {
        return APP_SVNREVISION;
    }
    
    /**
     * Return externally facing version string consisting of &quot;8.0.&quot; followed
     * by the SVN revision from which the build was derived.  Example:
     *     8.0.37094
     * 
     * @return external version string, &quot;8.0.&quot; followed by SVN revision
     */
    public static String externalVersion() {
        // "8.0." is fixed text and does not depend on the branch name parsed above.
        return new StringBuilder()
            .append("8.0.")
            .append(APP_SVNREVISION)
            .toString();
    }
    
    /**
     * Example: "branches/8.4". If parsing failed, both halves are the placeholder.
     */
    public static String svnBranchId() {
        return new StringBuilder()
            .append(APP_BRANCHTAG)
            .append("/")
            .append(APP_BRANCHTAG_NAME)
            .toString();
    }
    
    public static final String banner() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n----------------------------------------------------------------");
        sb.append("\nApplication -- ");
        sb.append(longStringVersion());
        sb.append("\n----------------------------------------------------------------\n");

        return sb.toString();
    }
    
}
