package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reports a purchase made in the store: the product bought and the store's purchase token.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IapReceiptToEvent extends ToServerEvent {
    public String product_id;
    public String purchase_token;
    public String platform = "android";

    public IapReceiptToEvent(String productId, String purchaseToken) {
        this.product_id = productId;
        this.purchase_token = purchaseToken;
    }

    @Override
    public Class getFromClass() {
        return IapReceiptFromEvent.class;
    }
}
