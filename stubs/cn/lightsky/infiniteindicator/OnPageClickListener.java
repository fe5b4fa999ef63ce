package cn.lightsky.infiniteindicator;

/**
 * Replacement of InfiniteIndicator's OnPageClickListener: told of a tap on a page.
 */
public interface OnPageClickListener {

    void onPageClick(int position, Page page);
}
