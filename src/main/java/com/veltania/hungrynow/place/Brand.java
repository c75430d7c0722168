package com.veltania.hungrynow.place;

import app.model.ValueEnum;

import app.util.CommonUtils;

import com.veltania.hungrynow.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored and sent by ordinal through getValue, so new brands go only at the end; inserting or
 * reordering shifts every saved value. The number in each doc comment is that ordinal.
 */
public enum Brand implements ValueEnum {

    /** 0. Not defined */
    NOT_DEFINED,
    /** 1. Starbucks */
    STARBUCKS,
    /** 2. KFC */
    KFC,
    /** 3. McDonald's */
    MC_DONALDS,
    /** 4. Subway */
    SUBWAY,
    /** 5. Quick!*/
    QUICK,
    /** 6. Burger King */
    BURGER_KING,
    /** 7. Domino's Pizza */
    DOMINOS_PIZZA,
    /** 8. Dunkin' Donuts */
    DUNKIN_DONUTS,
    /** 9. In-n-Out Burger */
    IN_N_OUTBURGER,
    /** 10. Pizza Hut */
    PIZZA_HUT,
    /** 11. Taco Bell */
    TACO_BELL,
    /** 12. Wendy's */
    WENDYS,
    /** 13. Carl's Jr. */
    CARLS_JR,
    /** 14. El Pollo Loco */
    EL_POLLO_LOCO,
    /** 15. Fatburger */
    FATBURGER,
    /** 16. Jack In The Box */
    JACK_IN_THE_BOX,
    /** 17. Johnny Rockets */
    JOHNNY_ROCKETS,
    /** 18. Flunch */
    FLUNCH,
    /** 19. Dennys */
    DENNYS,
    /** 20. Del Taco */
    DEL_TACO,
    /** 21. Chick-fil-A */
    CHICK_FIL_A,
    /** 22. Chipotle Mexican Grill */
    CHIPOTLE,
    /** 23. Brioche Dorée */
    BRIOCHE_DOREE,
    /** 24. Five Guys */
    FIVE_GUYS,
    /** 25. Hardee's */
    HARDEES,
    /** 26. Harvester */
    HARVESTER,
    /** 27. Lotteria */
    LOTTERIA,
    /** 28. Max */
    MAX,
    /** 29. Mezzo di Pasta */
    MEZZO_DI_PASTA,
    /** 30. Nordsee */
    NORDSEE,
    /** 31. Bob's */
    BOBS,
    /** 32. Pret A Manger */
    PRET_A_MANGER,
    /** 33. Monginis */
    MONGINIS,
    /** 34. Hungry Jack's */
    HUNGRY_JACKS,
    /** 35. Paul */
    PAUL,
    /** 36. Sibylla */
    SIBYLLA,
    /** 37. Dairy Queen */
    DAIRY_QUEEN,
    /** 38. Baskin-Robbins */
    BASKIN_ROBBINS,
    /** 39. Nando's */
    NANDOS,
    /** 40. Tim Hortons */
    TIM_HORTONS,
    /** 41. Sonic Drive-In */
    SONIC_DRIVE_IN,
    /** 42. Taco Del Mar */
    TACO_DEL_MAR,
    /** 43. A&W */
    A_W,
    /** 44. Americas Graffiti */
    AMERICA_GRAFFITI,
    /** 45. Arby's */
    ARBYS,
    /** 46. Buffalo Wild Wings */
    BUFFALO_WILD_WINGS,
    /** 47. Golden Corral */
    GOLDEN_CORRAL,
    /** 48. Habibs */
    HABIBS,
    /** 49. Krispy Kreme */
    KRISPY_KREME,
    /** 50. Little Caesars */
    LITTLE_CAESARS,
    /** 51. Long John Silvers */
    LONG_JOHN_SILVERS,
    /** 52. Mad Mex */
    MAD_MEX,
    /** 53. Milios */
    MILIOS,
    /** 54. Old Wild West */
    OLD_WILD_WEST,
    /** 55. Outback Steakhouse */
    OUTBACK_STEAKHOUSE,
    /** 56. Panda Express */
    PANDA_EXPRESS,
    /** 57. Papa Johns Pizza */
    PAPA_JOHNS_PIZZA,
    /** 58. Pizza Nova */
    PIZZA_NOVA,
    /** 59. Pizza Pizza */
    PIZZA_PIZZA,
    /** 60. Popeyes */
    POPEYES,
    /** 61. Quiznos */
    QUIZNOS,
    /** 62. Red Rooster */
    RED_ROOSTER,
    /** 63. Ruby Tuesday */
    RUBY_TUESDAY,
    /** 64. Schlotzskys */
    SCHLOTZSKYS,
    /** 65. Steak Escape */
    STEAK_ESCAPE,
    /** 66. Taco Johns */
    TACO_JOHNS,
    /** 67. TGI Fridays */
    TGI_FRIDAYS,
    /** 68. Whataburger */
    WHATABURGER,
    /** 69. Which Wich */
    WHICH_WICH,
    /** 70. White Castle */
    WHITE_CASTLE,
    /** 71. 7-Eleven */
    _7_ELEVEN,
    /** 72. Haldirams */
    HALDIRAMS,
    /** 73. HesBurger */
    HESBURGER,
    /** 74. Sushi Shop */
    SUSHI_SHOP,
    /** 75. Taco Time */
    TACO_TIME;

    /**
     * Puts a space before each uppercase letter that follows a letter, e.g. "FooBar" becomes "Foo
     * Bar". A null value throws NullPointerException.
     */
    public static String toSpacedName(String value) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);

            // A hyphen is not a letter, so "Foo-Bar" stays as it is.
            if (i > 0 && Character.isUpperCase(c)
                && Character.isLetter(value.charAt(i - 1))
                && value.charAt(i - 1) != '-') { // Do not split hyphenated words

                builder.append(" " + c);
            } else {

                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * Lowercases and separates words with '_', e.g. "FooBar" becomes "foo_bar", "A&B" becomes
     * "a_b" and "2-Go" becomes "_2_go". Each non-alphanumeric character becomes its own '_'.
     */
    public static String toSnakeCase(String value) {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {

            char c = value.charAt(i);

            // A leading digit gets a '_' prefix so the result still starts like a Java identifier.
            if (i == 0 && Character.isDigit(c)) {

                builder.append("_" + c);

            } else if (!Character.isLetterOrDigit(c)) {

                builder.append('_');

            } else if (Character.isUpperCase(c)) {

                // No extra '_' after a separator, because that separator already wrote one.
                if (i > 0 && Character.isLetterOrDigit(value.charAt(i - 1))) {
                    builder.append('_');
                }
                builder.append(Character.toLowerCase(c));

            } else {

                // A lowercase letter after a digit starts a new word.
                if (i > 0 && Character.isDigit(value.charAt(i-1))) {
                    builder.append('_');
                }
                builder.append(c);
            }
        }

        return builder.toString();
    }

    /**
     * Filled once on the first lookup and kept for the process. If the config list is still null,
     * nothing is cached and the next call tries again.
     */
    private static Map<Brand, String> namesByBrand;

    @Override
    public Object[] getValues() {
        return Brand.values();
    }

    /**
     * Returns null for NOT_DEFINED, when no brand list is configured, or when the brand's snippet
     * is missing or blank.
     */
    public String getLocalizedName() {
        if (this == NOT_DEFINED) {
            return null;
        }

        if (namesByBrand == null) {
            List<BrandInfo> brandInfoList = AppConfig.getBrandList();
            if (brandInfoList == null) {
                return null;
            }
            namesByBrand = new HashMap<>(brandInfoList.size());
            for (BrandInfo brandInfo : brandInfoList) {
                // When a brand appears more than once, the first entry in the list wins.
                if (!namesByBrand.containsKey(brandInfo.getBrand())) {
                    namesByBrand.put(brandInfo.getBrand(), brandInfo.getSnippet());
                }
            }
        }

        String localizedName = namesByBrand.get(this);

        if (!CommonUtils.isBlank(localizedName)) {
            return localizedName;
        } else {
            return null;
        }
    }

    /**
     * Only valid when getLocalizedName is non-null, because toSnakeCase reads the length of its
     * argument.
     */
    public String getSnakeCaseName() {
        return toSnakeCase(getLocalizedName());
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
