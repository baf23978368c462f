/*
 * Holds the list of goods from a service reply; the list is null when the reply has none. Each
 * Goods entry carries an id, a name and a price in fen.
 */
package com.dravaren.basesdk.network.entity;

import java.util.List;

/**
 * The goods on sale; prices are in fen.
 */
public class GoodsInfoEntity {
    private List<Goods> goods;

    public List<Goods> getGoods() {
        return goods;
    }

    public static class Goods {
        private long goodsId;
        private String goodsName;
        /**
         * An int number of fen; for example, 1990 means 19.90.
         */
        private int price;

        public long getGoodsId() {
            return goodsId;
        }

        public String getGoodsName() {
            return goodsName;
        }

        public int getPrice() {
            return price;
        }
    }
}
