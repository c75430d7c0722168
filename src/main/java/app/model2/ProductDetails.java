/*
 * Reads a product id, title and price from a JSON string; a malformed string throws JSONException
 * from the constructor.
 */
package app.model2;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {

    private String productId;
    private String title;
    private String price;

    public ProductDetails(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // Missing keys give an empty string rather than null.
        productId = jsonObject.optString("productId");
        jsonObject.optString("type");
        price = jsonObject.optString("price");
        title = jsonObject.optString("title");
        jsonObject.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }
}
