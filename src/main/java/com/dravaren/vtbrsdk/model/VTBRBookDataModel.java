package com.dravaren.vtbrsdk.model;

import com.dravaren.basesdk.network.entity.RecognizeEntity;

/**
 * A recognized page: the reply's book, the page's ids and type, and the request's elapsed ms.
 */
public class VTBRBookDataModel {
    public RecognizeEntity.BrsBean.DataBean.BookBean bookInfo;
    /**
     * BehaviorTracker records these four numbers for each tracked page.
     */
    public int bookId;
    public int pageId;
    public int pageType;
    public long elapsedTime;
}
