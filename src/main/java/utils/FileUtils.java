package utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtils {

    /**
     * The lines of a file, in a list that can grow; empty when the file can't be read.
     */
    public static List<String> readFile(String name) {
        try {
            return new ArrayList<>(Files.readAllLines(Paths.get(name)));
        } catch (IOException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
            return new ArrayList<>();
        }
    }

    /**
     * The whole text of a file; empty when the file can't be read.
     */
    public static StringBuffer readFileToBuffer(String name) {
        try {
            return new StringBuffer(Files.readString(Paths.get(name)));
        } catch (IOException ex) {
            Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null, ex);
            return new StringBuffer();
        }
    }
}
