/*
 * Decides which configured Brand a place belongs to: the constructor picks the brands for a
 * country code via AppConfig.getMatchingBrands, and matchBrand tests a place name against each
 * brand's names, then checks the place types.
 */
package com.veltania.hungrynow;

import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.BrandInfo;
import com.veltania.hungrynow.place.MapProvider;

import app.billing.MapUtils;
import app.util.CommonUtils;

import java.util.Locale;

public class BrandMatcher {
    public BrandInfo[] brands = null;

    /**
     * brands stays null when no brand list exists, which makes every matchBrand call return
     * NOT_DEFINED.
     */
    public BrandMatcher(String name) {
        if (AppConfig.getBrandList() == null) {
            return;
        }

        brands = AppConfig.getMatchingBrands(name);
    }

    // Case-insensitive search for token as a whole word, bounded by non-alphanumeric characters
    private static boolean containsWord(String text, String token) {
        if (text == null || token == null) {
            return false;
        }

        // Only the first occurrence is tested: token "hut" in "chutney hut" is found at index 1
        // after 'c', so the result is false.
        final int index = text.toLowerCase(Locale.getDefault()).indexOf(token.toLowerCase(Locale.getDefault()));
        return index >= 0 && (index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1))) &&
                (index + token.length() == text.length() || !Character.isLetterOrDigit(text.charAt(index + token.length())));
    }

    public Brand matchBrand(String name, String[] types, MapProvider provider) {
        if (CommonUtils.isBlank(name) || brands == null) {
            return Brand.NOT_DEFINED;
        }

        // The first brand whose name matches decides the result; a failed type check returns
        // NOT_DEFINED without trying later brands.
        for (int i = 0; i < brands.length; i++) {
            BrandInfo info = brands[i];

            // With exact match the place name must also equal the brand name in length, so "Pizza
            // Hut" matches but "Pizza Hut Express" does not.
            boolean found = containsWord(name, info.getName()) && (
                    !info.isExactMatch() || name.length() == info.getName().length());

            if (!found) {
                String[] matchNames = info.getMatchNames();

                if (matchNames != null) {
                    for (int j = 0; j < matchNames.length; j++) {
                        found = containsWord(name, matchNames[j]);

                        if (found) {
                            break;
                        }
                    }
                }
            }

            if (found) {
                // Google results need at least one required type and a zero countNotContained
                // against the brand's types; other providers check only the search types.
                if (provider == MapProvider.GOOGLE) {
                    return MapUtils.countContained(types, info.getRequiredTypes()) >= 1 &&
                            (MapUtils.countNotContained(types, info.getTypes()) == 0) ? info.getBrand() :
                            Brand.NOT_DEFINED;
                } else {
                    return (MapUtils.countNotContained(types, info.getSearchTypes()) == 0) ?
                            info.getBrand() : Brand.NOT_DEFINED;
                }
            }
        }

        return Brand.NOT_DEFINED;
    }
}
