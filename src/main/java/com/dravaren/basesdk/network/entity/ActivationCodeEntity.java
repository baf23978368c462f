package com.dravaren.basesdk.network.entity;

/**
 * The goods that an activation code buys, and for how many days.
 */
public class ActivationCodeEntity extends GoodsInfoEntity.Goods {
    /**
     * Days of validity the code grants, on top of the inherited goods fields.
     */
    private int validDays;

    public int getValidDays() {
        return validDays;
    }
}
