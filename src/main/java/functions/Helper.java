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

    // Compares two versions such as "1.2.46" part by part as numbers: a part with more digits is
    // larger, so 1.2.100 is newer than 1.2.46. Fewer parts sort first, so "" sorts before every
    // release.
    public static final int compareVersions(String first, String second) {
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int i = 0; i < firstParts.length && i < secondParts.length; i++) {
            int difference = firstParts[i].length() - secondParts[i].length();
            if (difference == 0) {
                difference = firstParts[i].compareTo(secondParts[i]);
            }
            if (difference != 0) {
                return difference;
            }
        }
        return firstParts.length - secondParts.length;
    }
}
