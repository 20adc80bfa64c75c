/*
 * Holds one page of tracker history: the page index, the node count on that page, the total page
 * count, the per-page node limit and the TLGInfo entries. It is a plain mutable bean with no
 * checks, so each field holds whatever the caller last set.
 */
package com.jalravia.common;

import java.util.List;

public class TrackerUTCHistoryInfo {

    private int CurrentPage;
    private int CurrentPageNodes;
    private int TotalPages;
    private int MaxPageNodes;
    /**
     * Stored and returned by reference, and null until setTLGInfoList is called.
     */
    private List<TLGInfo> TLGInfoList;

    public int getCurrentPage() {
        return CurrentPage;
    }

    public void setCurrentPage(int currentPage) {
        CurrentPage = currentPage;
    }

    public int getCurrentPageNodes() {
        return CurrentPageNodes;
    }

    public void setCurrentPageNodes(int currentPageNodes) {
        CurrentPageNodes = currentPageNodes;
    }

    public int getTotalPages() {
        return TotalPages;
    }

    public void setTotalPages(int totalPages) {
        TotalPages = totalPages;
    }

    public int getMaxPageNodes() {
        return MaxPageNodes;
    }

    public void setMaxPageNodes(int maxPageNodes) {
        MaxPageNodes = maxPageNodes;
    }

    public List<TLGInfo> getTLGInfoList() {
        return TLGInfoList;
    }

    public void setTLGInfoList(List<TLGInfo> tLGInfoList) {
        TLGInfoList = tLGInfoList;
    }

}
