package functions;

//gets a string such as "1.3.58.345" and converts it to "1.3.58"; returns "" if there are fewer than three parts

public class Helper {
    // The camera unit's address; the device.host system property points the app at another host.
    public static final String deviceHost = System.getProperty("device.host", "192.168.0.1");

    public static final String trimmedVersionString(String fullVersion) {
        // split takes a regex, so the dot is escaped; an unescaped dot would match every
        // character.
        String[] parsed = fullVersion.split("\\.");
        if (parsed.length >= 3) {
            return parsed[0] + "." + parsed[1] + "." + parsed[2];
        } else return "";
    }
}
