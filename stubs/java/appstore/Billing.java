package appstore;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It lists the VIP
 * products and answers every purchase unpaid (null). Only a test's own call to setPaidForTest
 * makes it answer paid, with the purchase's fields.
 */
public class Billing {
    public static class Product {
        public final String id, title, description, price;

        Product(String id, String title, String description, String price) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.price = price;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public static class Purchase {
        public final String orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken;

        Purchase(String orderId, String packageName, String productId, String purchaseTime, String purchaseState, String developerPayload, String purchaseToken) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseState = purchaseState;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
        }
    }

    private static boolean paidForTest = false;

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static List<Product> getProducts() {
        return Arrays.asList(
                new Product("vip_1_month", "VIP 1 month", "Every server for one month", "$4.99"),
                new Product("vip_12_months", "VIP 12 months", "Every server for twelve months", "$39.99"));
    }

    /** Null when unpaid; purchase state "0" means purchased. */
    public static Purchase purchase(Context context, String productId, String developerPayload) {
        if (!paidForTest)
            return null;
        return new Purchase("STANDIN." + UUID.randomUUID(), context.getPackageName(), productId,
                String.valueOf(System.currentTimeMillis()), "0", developerPayload, UUID.randomUUID().toString());
    }
}
