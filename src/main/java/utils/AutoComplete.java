package utils;

import java.io.File;
import java.util.Arrays;

import structs.Pair;

public class AutoComplete {

    /**
     * Completes a file name against the entries of its folder.
     *
     * @param path a folder (ending in "/") and the start of a name in it
     * @return the text that extends the name as far as all matching entries agree, or null when
     * nothing can be added; and the matching names
     */
    public static Pair<String, String[]> completeFile(String path) {
        String folder = path.endsWith("/") ? path : new File(path).getParent();
        final String start = path.endsWith("/") ? "" : new File(path).getName();
        String[] names = new File(folder == null ? "." : folder).list((dir, name) -> name.startsWith(start));
        if (names == null || names.length == 0) {
            return new Pair<>(null, new String[0]);
        }
        Arrays.sort(names);
        String common = names[0];
        for (String name : names) {
            while (!name.startsWith(common)) {
                common = common.substring(0, common.length() - 1);
            }
        }
        return new Pair<>(common.length() > start.length() ? common.substring(start.length()) : null, names);
    }
}
