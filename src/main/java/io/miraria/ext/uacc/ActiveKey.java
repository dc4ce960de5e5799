package io.miraria.ext.uacc;

import lombok.Value;

/**
 * The licence key in force, with the product it was issued for and the order it belongs to (null
 * when not known).
 */
@Value
public class ActiveKey {
    String key;
    String productName;
    /**
     * Both order fields are null for keys activated through applyKey.
     */
    String orderId;
    String orderItemId;
}
