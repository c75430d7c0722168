/*
 * Holds a purchase record that is parsed from a JSON string with a streaming Jackson parser and
 * written back by toJson under the same seven keys. Parse errors, including a checked IOException,
 * escape from these methods undeclared through the rethrow helper.
 */
package app.model2;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import org.json.JSONObject;

import app.model.JsonReadable;
import app.model.JsonWritable;
import app.util.CommonUtils;

public class Purchase implements JsonReadable, JsonWritable {


    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;

    public Purchase(String jsonPurchaseInfo) {
        try {
            // nextToken moves the new parser onto its first token, which readFrom requires to be
            // START_OBJECT, so an empty string or a top-level array raises a parse error.
            JsonParser reader = new JsonFactory().createParser(jsonPurchaseInfo);
            reader.nextToken();
            readFrom(reader);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Leaves all fields null or zero until readFrom fills them.
     */
    public Purchase() {
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        // Key names match those readFrom accepts, so a record written here can be read back
        // through the string constructor.
        CommonUtils.putString(data, "orderId", getOrderId());
        CommonUtils.putString(data, "packageName", getPackageName());
        CommonUtils.putString(data, "productId", getProductId());
        CommonUtils.putString(data, "developerPayload", getDeveloperPayload());
        CommonUtils.putLong(data, "purchaseTime", getPurchaseTime());
        CommonUtils.putInt(data, "purchaseState", getPurchaseState());
        CommonUtils.putString(data, "purchaseToken", getPurchaseToken());

        return data;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public void readFrom(final JsonParser reader) {
        try {
            JsonToken currentToken = reader.getCurrentToken();
            if (currentToken != JsonToken.START_OBJECT) {
                throw new JsonParseException(reader, "Unexpected token: " + currentToken, reader.getCurrentLocation());
            }

            // Each pass takes a field name and then advances to its value. Unknown keys are
            // skipped with their whole value, and a repeated key keeps the last value read.
            while (reader.nextToken() != JsonToken.END_OBJECT) {
                String name = reader.getCurrentName();
                JsonToken token = reader.nextToken();

                if ("orderId".equals(name)) {
                    orderId = CommonUtils.readString(reader);
                } else if ("packageName".equals(name)) {
                    packageName = CommonUtils.readString(reader);
                } else if ("productId".equals(name)) {
                    productId = CommonUtils.readString(reader);

                } else if ("purchaseTime".equals(name)) {
                    purchaseTime = CommonUtils.readLong(reader);
                } else if ("purchaseState".equals(name)) {
                    purchaseState = CommonUtils.readInt(reader);
                } else if ("developerPayload".equals(name)) {
                    developerPayload = CommonUtils.readString(reader);
                } else if ("purchaseToken".equals(name)) {
                    purchaseToken = CommonUtils.readString(reader);
                } else {
                    CommonUtils.skipValue(reader, token);
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler does not require the
        // checked exception to be declared, and the erased cast lets the original throwable
        // propagate as it is. The method never returns; its RuntimeException return type only lets
        // callers write throw rethrow(e).
        throw (T) thrown;
    }
}
