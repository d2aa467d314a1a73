package com.melrelix.core;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/** Class with utility methods for handling currency information.
 *
 */
public class CurrencyUtils
{
    /**
     * Holds one formatter per upper-case currency code, built on first use.
     */
    private static Map<String, NumberFormat> formatters = new HashMap<String, NumberFormat>();

    /**
     * Format the monetary amount for the currency code.
     * 
     * @param   currencyCode        Currency code.
     * @param   amount              Monetary amount.
     * 
     * @return  Formatted monetary amount.
     */
    public static synchronized String format(final String currencyCode, final double amount)
    {
        String code = currencyCode.toUpperCase();

        NumberFormat formatter = formatters.get(code);

        if (formatter == null)
        {
            // An unknown code throws IllegalArgumentException here.
            Currency currency = Currency.getInstance(code);

            // Uses the default locale's currency format, with fraction digits fixed to the
            // currency's default: 2 for USD, 0 for JPY.
            formatter = NumberFormat.getCurrencyInstance();

            formatter.setCurrency(currency);
            formatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
            formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());

            formatters.put(code, formatter);
        }

        return formatter.format(amount);
    }
}
