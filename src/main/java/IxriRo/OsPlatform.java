/*
 * Classifies the running operating system from the os.name property into one of three platform
 * names, or into an empty string when nothing matches.
 */
package IxriRo;

public class OsPlatform
{
    public static final String WINDOWS = "Windows";
    public static final String UNIX = "Unix";
    public static final String MAC = "Mac";
    public static final String NONE = "";


    public static String getPlatform()
    {
        String os = CoreUtil.getProperty("os.name", null).toLowerCase();
        if (os == null || os.length() == 0)
        {
            return NONE;
        }
        // The checks run in order, so a name containing both win and mac reports Windows.
        if (os.indexOf("win") > -1)
        {
            return WINDOWS;
        }
        if (os.indexOf("mac") > -1)
        {
            return MAC;
        }
        if (os.indexOf("linux") > -1
            || os.indexOf("solaris") > -1
            || os.indexOf("bsd") > -1)
        {
            return UNIX;
        }
        return NONE;
    }

}
