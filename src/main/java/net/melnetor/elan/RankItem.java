/*
 * Extends Member with ranking figures: an int rank number that RankAdapter displays, average,
 * count and total points kept as text, and a boolean big flag.
 */
package net.melnetor.elan;

public class RankItem extends Member
{
    /**
     * Starts at 0, so RankAdapter shows "0" until a rank is set.
     */
    private int rankNo = 0;
    private String pointAvg = "";
    private String totalCnt = "";
    private String totalPoint = "";
    private boolean big = false;

    public boolean isBig() {
        return big;
    }
    public void setBig(boolean big) {
        this.big = big;
    }

    public String getPointAvg() {
        return pointAvg;
    }

    public void setPointAvg(String pointAvg) {
        this.pointAvg = pointAvg;
    }

    public int getRankNo() {
        return rankNo;
    }

    public void setRankNo(int rankNo) {
        this.rankNo = rankNo;
    }

    public String getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(String totalCnt) {
        this.totalCnt = totalCnt;
    }

    public String getTotalPoint() {
        return totalPoint;
    }

    public void setTotalPoint(String totalPoint) {
        this.totalPoint = totalPoint;
    }

}
