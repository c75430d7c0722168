/*
 * Describes one configured brand: its id, Brand constant, names by locale, search names and types,
 * type filters and country codes. readFrom fills the fields from a Jackson stream using the same
 * snake_case keys that toJson writes with org.json. getTitle and getLocalizedSearchNames pick
 * values by the country code AppConfig returns at call time, falling back to default fields and
 * finally to the id. BrandNameComparator orders instances by that resolved title, so sort order
 * can shift with the country code.
 */
package com.veltania.hungrynow.place;

import app.model.JsonReadable;
import app.model.JsonWritable;

import app.model2.Labeled;

import app.util.CommonUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.veltania.hungrynow.AppConfig;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandInfo implements Labeled, JsonReadable, JsonWritable {

    /**
     * Returned by getSnippet; with no locale or display name, getTitle spaces it through
     * Brand.toSpacedName, so "BurgerKing" becomes "Burger King".
     */
    private String id;
    private Brand brand;
    /**
     * Filled from the JSON name key, and also by getTitle with the spaced id, which toJson then
     * writes out.
     */
    private String displayName;
    private String[] matchNames;
    private String[] searchNames;
    private String[] searchTypes;
    private Map<String, String> localeNames;
    private Map<String, String[]> localeSearchNames;
    private boolean exactMatch;
    private String[] types;
    private String[] requiredTypes;
    private String[] countryCodes;
    private String[] supportedCountryCodes;

    public static class BrandNameComparator implements Comparator<BrandInfo> {
        @Override
        public int compare(BrandInfo first, BrandInfo second) {
            // Case-insensitive on titles; a null title sorts before any non-null one, so a brand
            // with no id, names or locale entry comes first in an ascending sort.
            if (first.getTitle() != null && second.getTitle() != null) {
                return first.getTitle().compareToIgnoreCase(second.getTitle());
            } else if (first.getTitle() != null) {
                return 1;
            } else if (second.getTitle() != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    @Override
    public String getTitle() {
        Map<String, String> localeNames = getLocaleNames();
        String countryCode = AppConfig.getCountryCode();
        // A blank country code skips the locale map, and a code with no entry falls through to
        // displayName.
        if (!CommonUtils.isBlank(countryCode) && localeNames != null) {
            String localeName = localeNames.get(countryCode);
            if (localeName != null) {
                return localeName;
            }
        }

        if (!CommonUtils.isBlank(displayName)) {
            return displayName;
        }

        // The spaced id is cached in displayName, so this branch runs again only if setName later
        // stores a blank value.
        if (getSnippet() != null) {
            displayName = Brand.toSpacedName(getSnippet());
            return displayName;
        }

        return null;
    }

    @Override
    public String getSnippet() {
        return id;
    }

    /**
     * The name searched and matched for this brand: the same as getTitle, so never null once the
     * id is set.
     */
    public String getName() {
        return getTitle();
    }

    /**
     * Built from the brand constant, not this id: Brand.getLocalizedName takes the id of the first
     * BrandInfo in AppConfig's list with the same brand, and toSnakeCase turns "BurgerKing" into
     * "burger_king".
     */
    @Override
    public String getKey() {
        return brand.getSnakeCaseName();
    }

    public Brand getBrand() {
        return brand;
    }

    @Override
    public JSONObject toJson() throws JSONException {

        JSONObject json = new JSONObject();

        CommonUtils.putString(json, "id", id);
        CommonUtils.putEnum(json, "brand", brand);
        CommonUtils.putString(json, "name", displayName);
        CommonUtils.putStringArray(json, "match_names", matchNames);
        CommonUtils.putStringArray(json, "search_names", searchNames);
        CommonUtils.putStringArray(json, "search_types", searchTypes);

        CommonUtils.putStringMap(json, "locale_names", localeNames);

        // Written only when the map exists; each entry becomes an array under its country code,
        // the shape readFrom reads back.
        if (localeSearchNames != null) {

            JSONObject localeSearchNamesJson = new JSONObject();

            for (Map.Entry<String, String[]> pair : localeSearchNames.entrySet()) {
                CommonUtils.putStringArray(localeSearchNamesJson, pair.getKey(), pair.getValue());
            }

            json.put("locale_search_names", localeSearchNamesJson);
        }

        CommonUtils.putBoolean(json, "exact_match", exactMatch);

        CommonUtils.putStringArray(json, "types", types);
        CommonUtils.putStringArray(json, "required_types", requiredTypes);
        CommonUtils.putStringArray(json, "country_codes", countryCodes);
        CommonUtils.putStringArray(json, "supported_country_codes", supportedCountryCodes);

        return json;
    }

    public String[] getCountryCodes() {
        return countryCodes;
    }

    @Override
    public void readFrom(JsonParser jParser) throws IOException {

        // The caller must leave the parser on this object's START_OBJECT; any other token raises
        // JsonParseException. The loop ends with the parser on the matching END_OBJECT.
        JsonToken token = jParser.getCurrentToken();
        if (token != JsonToken.START_OBJECT) {
            throw new JsonParseException(jParser, "Unexpected token: " + token, jParser.getCurrentLocation());
        }

        while (jParser.nextToken() != JsonToken.END_OBJECT) {

            String fieldName = jParser.getCurrentName();
            // Moves from the field name to its value; each reader below consumes that value, and
            // unknown keys are handed to skipValue along with the token.
            token = jParser.nextToken();

            if ("id".equals(fieldName)) {
                setId(CommonUtils.readString(jParser));
            } else if ("brand".equals(fieldName)) {
                setBrand(CommonUtils.readEnumValue(jParser, Brand.NOT_DEFINED));
            } else if ("name".equals(fieldName)) {
                setName(CommonUtils.readString(jParser));
            } else if ("match_names".equals(fieldName)) {
                setMatchNames(CommonUtils.readStringArray(jParser));
            } else if ("search_names".equals(fieldName)) {
                setSearchNames(CommonUtils.readStringArray(jParser));
            } else if ("search_types".equals(fieldName)) {
                setSearchTypes(CommonUtils.readStringArray(jParser));
            } else if ("locale_names".equals(fieldName)) {
                setLocaleNames(CommonUtils.readStringMap(jParser));
            } else if ("locale_search_names".equals(fieldName)) {

                Map<String, String[]> localeSearchNamesMap = new HashMap<>();

                // Expects an object value: each pass reads a country code, moves to its array and
                // reads it. The loop stops on the inner END_OBJECT, which the outer loop then
                // steps past.
                while (jParser.nextToken() != JsonToken.END_OBJECT ) {

                    String key = jParser.getCurrentName();
                    jParser.nextToken();
                    String[] value = CommonUtils.readStringArray(jParser);

                    localeSearchNamesMap.put(key, value);
                }

                setLocaleSearchNames(localeSearchNamesMap);
            } else if ("exact_match".equals(fieldName)) {
                // Needs a JSON true or false token.
                setExactMatch(jParser.getBooleanValue());
            } else if ("types".equals(fieldName)) {
                setTypes(CommonUtils.readStringArray(jParser));
            } else if ("required_types".equals(fieldName)) {
                setRequiredTypes(CommonUtils.readStringArray(jParser));
            } else if ("country_codes".equals(fieldName)) {
                setCountryCodes(CommonUtils.readStringArray(jParser));
            } else if ("supported_country_codes".equals(fieldName)) {
                setSupportedCountryCodes(CommonUtils.readStringArray(jParser));
            } else { CommonUtils.skipValue(jParser, token); }
        }
    }

    public Map<String, String> getLocaleNames() {
        return localeNames;
    }

    public Map<String, String[]> getLocaleSearchNames() {
        return localeSearchNames;
    }

    public String[] getMatchNames() {
        return matchNames;
    }

    public String[] getRequiredTypes() {
        return requiredTypes;
    }

    public String[] getLocalizedSearchNames() {

        // Fallback order is the array for the current country code, then searchNames if non-empty,
        // then a one-element array holding getTitle, which is null when the object has no names
        // and no id.
        Map<String, String[]> localeSearchNames = getLocaleSearchNames();
        String countryCode = AppConfig.getCountryCode();
        if (!CommonUtils.isBlank(countryCode) && localeSearchNames != null) {

            String[] localeSearchName = localeSearchNames.get(countryCode);
            if (localeSearchName != null) {
                return localeSearchName;
            }
        }

        if(searchNames != null && searchNames.length > 0) {
            return searchNames;
        }

        return new String[] { getTitle() };
    }

    public String[] getSearchTypes() {
        // Null and empty arrays both give a new one-element array, so callers get at least one
        // search type.
        if(searchTypes == null || searchTypes.length <= 0) {
            return new String[] { "fast_food" };
        }
        else {
            return searchTypes;
        }
    }

    public String[] getSupportedCountryCodes() {
        return supportedCountryCodes;
    }

    public String[] getTypes() {
        return types;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCountryCodes(String[] countryCodes) {
        this.countryCodes = countryCodes;
    }

    public void setLocaleNames(Map<String, String> localeNames) {
        this.localeNames = localeNames;
    }

    public void setLocaleSearchNames(Map<String, String[]> localeSearchNames) {
        this.localeSearchNames = localeSearchNames;
    }

    public void setMatchNames(String[] matchNames) {
        this.matchNames = matchNames;
    }

    public void setName(String displayName) {
        this.displayName = displayName;
    }

    public void setRequiredTypes(String[] requiredTypes) {
        this.requiredTypes = requiredTypes;
    }

    public void setSearchTypes(String[] searchTypes) {
        this.searchTypes = searchTypes;
    }

    public void setSupportedCountryCodes(String[] supportedCountryCodes) {
        this.supportedCountryCodes = supportedCountryCodes;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public void setSearchNames(String[] searchNames) {
        this.searchNames = searchNames;
    }
}
