/*
 * Holds one search hit. RTServerSearcher fills the ID and the score and leaves the coordinates and
 * append info null. The tests expect the client search to fill those two from the entry's x,y
 * columns and the columns after them.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.bean;

import java.util.List;

/**
 *
 * One hit of a feature search
 *
 */
public class SearchResult {
    private int id;
    private double score;
    private double[] coordList;
    private List<String> appendInfo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public double[] getCoordList() {
        return coordList;
    }

    public void setCoordList(double[] coordList) {
        this.coordList = coordList;
    }

    public List<String> getAppendInfo() {
        return appendInfo;
    }

    public void setAppendInfo(List<String> appendInfo) {
        this.appendInfo = appendInfo;
    }
}
