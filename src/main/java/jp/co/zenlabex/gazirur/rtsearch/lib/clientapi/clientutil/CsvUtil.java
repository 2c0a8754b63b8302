/*
 * Reads a UTF-8 text file line by line and splits each line on commas into a list of fields. It
 * returns one list per line, or null when the file cannot be opened or read.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 *
 * Utility of CSV file
 *
 */
public class CsvUtil{
    private CsvUtil() {}
    
    public static List<ArrayList<String>> readCSV(String filepath, int splitLimit) {
        List<ArrayList<String>> ret = null;
        try {
            Pattern splitPattern = Pattern.compile(",");
            FileInputStream fileInputStream = null;
            File targetFile = new File(filepath);
            String token;
            fileInputStream = new FileInputStream(targetFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            ArrayList<String> stringList;
            ret = new ArrayList<ArrayList<String>>();
            // The loop continues only while the reader reports data ready.
            while (br.ready()) {
                token = br.readLine();
                // splitLimit follows Pattern.split: for "a,b,," a limit of 0 gives [a, b], -1
                // keeps the trailing empties as [a, b, "", ""], and 2 gives [a, "b,,"]. Commas
                // inside quotes are split like any other.
                String[] tokens = splitPattern.split(token, splitLimit);
                stringList = new ArrayList<String>();
                for (int i = 0; i < tokens.length; i++) {
                    stringList.add(tokens[i]);
                }
                ret.add(stringList);
            }
            br.close();
        } catch (IOException e) {
            ret = null;
        }
        return ret;
    }
}
