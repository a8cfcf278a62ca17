/*
 * An abstract in-app store base keeps a product catalogue and a bitmask of setup flags, and passes
 * purchase results on to native code. setupProducts fills the catalogue and the subclass's
 * setupIAB leads to the IAB flag being applied; once both flags are set, applyStateFlag asks the
 * subclass to queryAllProducts. When the store becomes unreachable, IAP is disabled and a retry
 * timer starts, which update() polls. Validation and error reports are put into concurrent queues
 * by doValidatePurchase and doPurchaseError, and update() drains at most one of each per call into
 * the native layer.
 */
package com.elritia.phoenix;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class DDStore
{
	/**
	 * Null until setupProducts runs; getProductIndex, getPrice and adoptProduct read it without a
	 * null check, so setupProducts must come first.
	 */
	protected List<Product> m_products;
	/**
	 * adoptProduct moves a matching entry from here into m_products instead of creating a new one.
	 */
	protected List<Product> m_orphanedProducts;
	/**
	 * Bitmask of STORE_* flags, changed only through applyStateFlag and removeStateFlag so their
	 * side effects always run.
	 */
	private int m_state;
	/**
	 * Wall-clock milliseconds of the next reachability check; 0 means no retry is pending.
	 */
	private long m_retryTime;
	private int m_gameID;

	/**
	 * Concurrent queues let requests be added from other threads while update() removes them.
	 */
	private ConcurrentLinkedQueue<ValidateRequest> m_validateRequestQueue; 
	private ConcurrentLinkedQueue<ErrorRequest> m_errorRequestQueue; 

	/**
	 * Zero means no bits; each other state is a distinct bit, so several can be set at once.
	 */
	protected static final int STORE_UNINITIALISED   = (0 << 0);
	protected static final int STORE_IAB_INITIALISED = (1 << 0);
	protected static final int STORE_PRODUCTS_LISTED = (1 << 1);
	protected static final int STORE_PRODUCT_PRICES_RETRIEVED = (1 << 2);
	protected static final int STORE_UNREACHABLE     = (1 << 3);

	/**
	 * Ten seconds between reachability checks.
	 */
	private static final long STORE_RETRY_DELAY = 10000;

	protected static final boolean DEBUG = false;

	/**
	 * A product with a null price and m_currencyMicros of -1 has not had its price filled in yet.
	 */
	protected class Product
	{
		public String m_productID;
		public String m_price;
		public String m_currencyCode;
		public int    m_currencyMicros;
	}

	/**
	 * Number of minor-unit digits per ISO currency code, used to scale micro amounts.
	 */
	private static final Map<String, Integer> ISO_CURRENCY_DECIMAL_COUNTS;
	static
	{
		Map<String, Integer> aMap = new HashMap<String, Integer>();
		aMap.put("CLF", 4 );
		aMap.put("BHD", 3 );
		aMap.put("IQD", 3 );
		aMap.put("JOD", 3 );
		aMap.put("KWD", 3 );
		aMap.put("LYD", 3 );
		aMap.put("OMR", 3 );
		aMap.put("TND", 3 );
		aMap.put("AED", 2 );
		aMap.put("AFN", 2 );
		aMap.put("ALL", 2 );
		aMap.put("AMD", 2 );
		aMap.put("ANG", 2 );
		aMap.put("AOA", 2 );
		aMap.put("ARS", 2 );
		aMap.put("AUD", 2 );
		aMap.put("AWG", 2 );
		aMap.put("AZN", 2 );
		aMap.put("BAM", 2 );
		aMap.put("BBD", 2 );
		aMap.put("BDT", 2 );
		aMap.put("BGN", 2 );
		aMap.put("BMD", 2 );
		aMap.put("BND", 2 );
		aMap.put("BOB", 2 );
		aMap.put("BOV", 2 );
		aMap.put("BRL", 2 );
		aMap.put("BSD", 2 );
		aMap.put("BTN", 2 );
		aMap.put("BWP", 2 );
		aMap.put("BZD", 2 );
		aMap.put("CAD", 2 );
		aMap.put("CDF", 2 );
		aMap.put("CHE", 2 );
		aMap.put("CHF", 2 );
		aMap.put("CHW", 2 );
		aMap.put("CNY", 2 );
		aMap.put("COP", 2 );
		aMap.put("COU", 2 );
		aMap.put("CRC", 2 );
		aMap.put("CUC", 2 );
		aMap.put("CUP", 2 );
		aMap.put("CZK", 2 );
		aMap.put("DKK", 2 );
		aMap.put("DOP", 2 );
		aMap.put("DZD", 2 );
		aMap.put("EGP", 2 );
		aMap.put("ERN", 2 );
		aMap.put("ETB", 2 );
		aMap.put("EUR", 2 );
		aMap.put("FJD", 2 );
		aMap.put("FKP", 2 );
		aMap.put("GBP", 2 );
		aMap.put("GEL", 2 );
		aMap.put("GHS", 2 );
		aMap.put("GIP", 2 );
		aMap.put("GMD", 2 );
		aMap.put("GTQ", 2 );
		aMap.put("GYD", 2 );
		aMap.put("HKD", 2 );
		aMap.put("HNL", 2 );
		aMap.put("HRK", 2 );
		aMap.put("HTG", 2 );
		aMap.put("HUF", 2 );
		aMap.put("IDR", 2 );
		aMap.put("ILS", 2 );
		aMap.put("INR", 2 );
		aMap.put("IRR", 2 );
		aMap.put("JMD", 2 );
		aMap.put("KES", 2 );
		aMap.put("KGS", 2 );
		aMap.put("KHR", 2 );
		aMap.put("KPW", 2 );
		aMap.put("KYD", 2 );
		aMap.put("KZT", 2 );
		aMap.put("LAK", 2 );
		aMap.put("LBP", 2 );
		aMap.put("LKR", 2 );
		aMap.put("LRD", 2 );
		aMap.put("LSL", 2 );
		aMap.put("MAD", 2 );
		aMap.put("MDL", 2 );
		aMap.put("MKD", 2 );
		aMap.put("MMK", 2 );
		aMap.put("MNT", 2 );
		aMap.put("MOP", 2 );
		aMap.put("MUR", 2 );
		aMap.put("MVR", 2 );
		aMap.put("MWK", 2 );
		aMap.put("MXN", 2 );
		aMap.put("MXV", 2 );
		aMap.put("MYR", 2 );
		aMap.put("MZN", 2 );
		aMap.put("NAD", 2 );
		aMap.put("NGN", 2 );
		aMap.put("NIO", 2 );
		aMap.put("NOK", 2 );
		aMap.put("NPR", 2 );
		aMap.put("NZD", 2 );
		aMap.put("PAB", 2 );
		aMap.put("PEN", 2 );
		aMap.put("PGK", 2 );
		aMap.put("PHP", 2 );
		aMap.put("PKR", 2 );
		aMap.put("PLN", 2 );
		aMap.put("QAR", 2 );
		aMap.put("RON", 2 );
		aMap.put("RSD", 2 );
		aMap.put("RUB", 2 );
		aMap.put("SAR", 2 );
		aMap.put("SBD", 2 );
		aMap.put("SCR", 2 );
		aMap.put("SDG", 2 );
		aMap.put("SEK", 2 );
		aMap.put("SGD", 2 );
		aMap.put("SHP", 2 );
		aMap.put("SLL", 2 );
		aMap.put("SOS", 2 );
		aMap.put("SRD", 2 );
		aMap.put("SSP", 2 );
		aMap.put("STD", 2 );
		aMap.put("SYP", 2 );
		aMap.put("SZL", 2 );
		aMap.put("THB", 2 );
		aMap.put("TJS", 2 );
		aMap.put("TMT", 2 );
		aMap.put("TOP", 2 );
		aMap.put("TRY", 2 );
		aMap.put("TTD", 2 );
		aMap.put("TWD", 2 );
		aMap.put("TZS", 2 );
		aMap.put("UAH", 2 );
		aMap.put("USD", 2 );
		aMap.put("USN", 2 );
		aMap.put("USS", 2 );
		aMap.put("UYU", 2 );
		aMap.put("UZS", 2 );
		aMap.put("VEF", 2 );
		aMap.put("WST", 2 );
		aMap.put("XCD", 2 );
		aMap.put("YER", 2 );
		aMap.put("ZAR", 2 );
		aMap.put("ZMW", 2 );
		aMap.put("MGA", 1 );
		aMap.put("MRO", 1 );
		aMap.put("BIF", 0 );
		aMap.put("BYR", 0 );
		aMap.put("CLP", 0 );
		aMap.put("CVE", 0 );
		aMap.put("DJF", 0 );
		aMap.put("GNF", 0 );
		aMap.put("ISK", 0 );
		aMap.put("JPY", 0 );
		aMap.put("KMF", 0 );
		aMap.put("KRW", 0 );
		aMap.put("PYG", 0 );
		aMap.put("RWF", 0 );
		aMap.put("UGX", 0 );
		aMap.put("UYI", 0 );
		aMap.put("VND", 0 );
		aMap.put("VUV", 0 );
		aMap.put("XAF", 0 );
		aMap.put("XOF", 0 );
		aMap.put("XPF", 0 );

		ISO_CURRENCY_DECIMAL_COUNTS = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Divides micros by 10^(6 - decimals) with integer truncation; for "USD" (2 decimals) 1990000
	 * / 10^4 gives 199, for "JPY" (0) 120000000 / 10^6 gives 120; an unlisted code returns the
	 * micros unchanged, cast to int.
	 */
	public static int convertMicrosToLeastSignificant(String currency, long value)
	{
		Integer decimals = ISO_CURRENCY_DECIMAL_COUNTS.get(currency);

		if(decimals != null)
		{
			return (int)(value / (int)Math.pow(10, 6 - decimals));
		}

		return (int)value;
	}

	//-------------------------------------------------------------------------
	protected DDStore()
	{
		// logMsg has an empty body, so every log call in this class does nothing.
		logMsg("DDStore.<init>()");

		m_products = null;
		m_orphanedProducts = null;
		m_state = STORE_UNINITIALISED;
		m_retryTime = 0;
		m_gameID = 0;

		m_validateRequestQueue = new ConcurrentLinkedQueue<ValidateRequest>();
		m_errorRequestQueue = new ConcurrentLinkedQueue<ErrorRequest>();
	}

	//-------------------------------------------------------------------------
	protected void setup()
	{
		logMsg("DDStore.setup()");

		// The subclass's IAB setup starts before the native interface is initialised.
		setupIAB();

		// Initialise the native interface
		nativeInit();
	}

	//-------------------------------------------------------------------------
	public void update()
	{
		// On a tick where a retry is due, the request queues are left alone until the next call.
		if((m_retryTime != 0) && (System.currentTimeMillis() >= m_retryTime))
		{
			retrySetup();
		}
		else // Only do other things when we're not doing a reconnect
		{
			// Only one request per queue is handled per call, so a backlog drains one item per
			// update.
			if(!m_validateRequestQueue.isEmpty())
			{
				ValidateRequest request = m_validateRequestQueue.remove();
				nativeValidatePurchase(request.userID, request.productID, request.transationID, request.payload, request.token, request.currency, request.currencyMicros, request.customData1, request.customData2, request.restore);
			}	

			if(!m_errorRequestQueue.isEmpty())
			{
				ErrorRequest request = m_errorRequestQueue.remove();
				nativePurchaseError(request.productID, request.errorCode);
			}
		}
	}

	//-------------------------------------------------------------------------
	public Product getProduct(int productIndex)
	{
		Product returnValue = null;

		// Any out-of-range index, including the -1 from a failed getProductIndex, yields null
		// rather than throwing.
		if(m_products != null && productIndex >= 0 && productIndex < m_products.size() && m_products.get(productIndex) != null)
		{
			returnValue = m_products.get(productIndex);
		}

		return returnValue;
	}

	//-------------------------------------------------------------------------
	public Product getProduct(String productID)
	{
		// An unknown ID gives index -1, which getProduct(int) turns into null.
		int productIndex = getProductIndex(productID);

		return getProduct(productIndex);
	}

	//-------------------------------------------------------------------------
	public String getProductID(int productIndex)
	{
		String returnValue = null;
		Product product = getProduct(productIndex);

		if(product != null)
		{
			returnValue = product.m_productID;
		}

		return returnValue;
	}

	//-------------------------------------------------------------------------
	public int getProductIndex(String productID)
	{
		int returnValue = -1;

		// Linear search returning the first match; the ID is compared as given, without
		// convertProductID, and each stored product needs a non-null m_productID.
		for(int i = 0; i < m_products.size(); i++)
		{
			if(m_products.get(i).m_productID.equals(productID))
			{
				returnValue = i;
				break;
			}
		}

		return returnValue;
	}

	//-------------------------------------------------------------------------
	public String getProductPrice(int productIndex)
	{
		String returnValue = null;
		Product product = getProduct(productIndex);

		if(product != null)
		{
			returnValue = product.m_price;
		}

		return returnValue;
	}

	//-------------------------------------------------------------------------
	public String getProductPriceCurrencyName(int productIndex)
	{
		String returnValue = null;
		Product product = getProduct(productIndex);

		if(product != null)
		{
			returnValue = product.m_currencyCode;
		}

		return returnValue;
	}

	//-------------------------------------------------------------------------
	public double getProductPriceCurrencyValue(int productIndex)
	{
		// A missing product yields 0.0.
		double returnValue = 0.0;
		Product product = getProduct(productIndex);

		if(product != null)
		{
			// Widening to double before dividing avoids integer division; 1990000 micros becomes
			// 1.99, and the unset value -1 becomes -0.000001.
			returnValue = product.m_currencyMicros;
			returnValue = returnValue / 1000000;
		}

		return returnValue;
	}

	//-------------------------------------------------------------------------
	public String getProductPrice(String productID)
	{
		int productIndex = getProductIndex(productID);

		return getProductPrice(productIndex);
	}

	/**
	 * Formats an amount in the currency of the first product that has a currency code, using the
	 * default locale's currency pattern; returns null when no product has a code yet.
	 */
	public String getPrice(double amount)
	{
		String isoCode = null;
		for(int i = 0; i < m_products.size(); ++i)
		{
			if(m_products.get(i).m_currencyCode != null)
			{
				isoCode = m_products.get(i).m_currencyCode;
				break;
			}
		}

		if(isoCode != null)
		{
			Currency currency = Currency.getInstance(isoCode);
			if(currency != null)
			{
				final Locale locale = Locale.getDefault();
				// The cast relies on getCurrencyInstance returning a DecimalFormat, so its symbols
				// can be replaced.
				final DecimalFormat format = (DecimalFormat)DecimalFormat.getCurrencyInstance(locale);
				final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
				// Swapping the currency in the locale's symbols changes the currency shown while
				// the locale's layout and separators stay.
				symbols.setCurrency(currency);  
				format.setDecimalFormatSymbols(symbols);

				return format.format(amount);
			}
		}

		return null;
	}

	//-------------------------------------------------------------------------
	public boolean adoptProduct(String productID)
	{
		boolean returnValue = false;
		// The ID is converted once up front, so both lists are searched using the stored,
		// converted form.
		productID = convertProductID(productID);

		for(int i = 0; i < m_products.size(); i++)
		{
			// Returns false when the product is already active and true when it is moved from the
			// orphans or newly created.
			if(productID.equals(m_products.get(i).m_productID))
			{
				// Product already known about so do not adopt
				return false;
			}
		}

		for(int i = 0; i < m_orphanedProducts.size(); i++)
		{
			if(productID.equals(m_orphanedProducts.get(i).m_productID))
			{
				m_products.add(m_orphanedProducts.get(i));
				// Removing by index right after adding keeps the same Product object and stops it
				// from sitting in both lists.
				m_orphanedProducts.remove(i);
				return true;
			}
		}

		Product product = new Product();
		product.m_productID = convertProductID(productID);
		product.m_price = null;
		product.m_currencyCode = null;
		// -1 marks the price as unknown, the same as for products listed by setupProducts.
		product.m_currencyMicros = -1;
		m_products.add(product);
		returnValue = true;

		return returnValue;
	}

	//-------------------------------------------------------------------------
	public void setupProducts(int gameID, String[] productIDs)
	{
		// Replaces both lists, discarding any earlier products and orphans; the index in
		// productIDs becomes each product's index for getProduct and buy.
		logMsg("DDStore.setupProducts(" + gameID + ", [])");

		m_gameID = gameID;
		m_products = new ArrayList<Product>();
		m_orphanedProducts = new ArrayList<Product>();
		for(int i = 0; i < productIDs.length; i++)
		{
			Product product = new Product();
			product.m_productID = convertProductID(productIDs[i]);
			product.m_price = null;
			product.m_currencyCode = null;
			product.m_currencyMicros = -1;
			m_products.add(product);

			logMsg("["+i+"] = "+productIDs[i]);
		}

		// If IAB is already initialised, this flag completes the pair and starts queryAllProducts.
		applyStateFlag(STORE_PRODUCTS_LISTED);
	}

	//-------------------------------------------------------------------------
	protected void retrySetup()
	{
		logMsg("retrySetup()");
		// When reachable, clearing the timer and the UNREACHABLE flag re-enables IAP and may
		// trigger setup or a price query in removeStateFlag; otherwise the check is pushed another
		// ten seconds ahead.
		if(DCCore.getInstance().getDCReachability().isReachable())
		{
			m_retryTime = 0;
			removeStateFlag(STORE_UNREACHABLE);
		}
		else
		{
			m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
		}
	}

	//-------------------------------------------------------------------------
	protected boolean canPurchase()
	{
		// Ignores only the prices bit, so the state must be exactly IAB plus listed: 0b0111 masks
		// to 0b0011 and passes, while 0b1011 with UNREACHABLE set fails.
		int flags = STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED;

		return ((m_state & ~STORE_PRODUCT_PRICES_RETRIEVED) == flags);
	}

	//-------------------------------------------------------------------------
	protected boolean isSetupComplete()
	{
		// Exact equality, so an UNREACHABLE bit makes setup count as incomplete.
		int flags = STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED | STORE_PRODUCT_PRICES_RETRIEVED;

		return (m_state == flags);
	}

	//-------------------------------------------------------------------------
	protected void applyStateFlag(int flag)
	{
		logMsg("DDStore.applyStateFlag("+flag+")");

		// If the flag is already set, just return without doing anything
		if((m_state & flag) == flag)
		{
			return;
		}

		// Only the IAB and UNREACHABLE flags have side effects; the others just set their bit.
		switch(flag)
		{
			case DDStore.STORE_IAB_INITIALISED:
				nativeEnableIAP(true);
				break;
			case DDStore.STORE_UNREACHABLE:
				nativeEnableIAP(false);
				// Set the time for the next retry
				m_retryTime = System.currentTimeMillis() + STORE_RETRY_DELAY;
				break;
		}

		// Apply the new flag.
		m_state |= flag;

		// Once we have both Product List and IAB available we should contact the server to find product prices/availability.
		if(m_state == (STORE_IAB_INITIALISED | STORE_PRODUCTS_LISTED))
		{
			queryAllProducts();
		}
	}

	//-------------------------------------------------------------------------
	protected void removeStateFlag(int flag)
	{
		logMsg("DDStore.removeStateFlag("+flag+")");

		// If the flag isn't already set, just return without doing anything
		if((m_state & flag) == 0)
		{
			return;
		}

		switch(flag)
		{
			case DDStore.STORE_IAB_INITIALISED:
				nativeEnableIAP(false);
				break;
			case DDStore.STORE_UNREACHABLE:
				// IAP was disabled while unreachable. With IAB still set up, no setup runs to enable it again.
				if((m_state & STORE_IAB_INITIALISED) != 0)
				{
					nativeEnableIAP(true);
				}
				break;
		}

		// Take away the flag.
		m_state = m_state & (~flag);

		// Checked after the bit is cleared, so removing any flag while IAB is unset runs setupIAB
		// again.
		if((m_state & STORE_IAB_INITIALISED) == 0)
		{
			// If the IAB has been disconnected, set it up again.
			setupIAB();
		}
		else if((m_state & (STORE_PRODUCTS_LISTED | STORE_PRODUCT_PRICES_RETRIEVED)) == STORE_PRODUCTS_LISTED)
		{
			// Products are listed but their prices are missing, so query them again.
			queryAllProducts();
		}
	}

	//-------------------------------------------------------------------------
	protected void doValidatePurchase(String userID, String productID, String transationID, String payload, String token, String currency, int currencyMicros, String customData1, String customData2, boolean restore)
	{
		// The arguments are copied into a request and handed to native code on a later update()
		// call that is not doing a retry.
		ValidateRequest request = new ValidateRequest();
		request.userID = userID;
		request.productID = productID;
		request.transationID = transationID;
		request.payload = payload;
		request.token = token;
		request.currency = currency;
		request.currencyMicros = currencyMicros;
		request.customData1 = customData1;
		request.customData2 = customData2;
		request.restore = restore;

		m_validateRequestQueue.add(request);
	}

	//-------------------------------------------------------------------------
	protected void doPurchaseError(String productID, int errorCode)
	{
		// Queued like validations, and delivered by update() alongside them, one per call.
		ErrorRequest request = new ErrorRequest();
		request.productID = productID;
		request.errorCode = errorCode;

		m_errorRequestQueue.add(request);
	}

	//-------------------------------------------------------------------------
	protected static void logMsg(String msg)
	{
	}

	//-------------------------------------------------------------------------
	// Native method calls the library must implement.
	protected native void nativeEnableIAP(boolean enable);
	protected native void nativeInit();
	/**
	 * Private, so these two natives are reached only through the queues drained in update().
	 */
	private native void nativeValidatePurchase(String userID, String productID, String transationID, String payload, String token, String currency, int currencyMicros, String customData1, String customData2, boolean restore);
	private native void nativePurchaseError(String productID, int errorCode);

	// Virtual methods must be implemented
	protected abstract void setupIAB();
	/**
	 * Called from applyStateFlag and removeStateFlag when the product list exists but prices are
	 * missing.
	 */
	protected abstract void queryAllProducts();
	public abstract void buy(int productIndex);
	protected abstract void restore();
	public abstract void consume(int productIndex);

	// Virtual methods which can be implemented as necessary
	protected String convertProductID(String productID)
	{
		// The default keeps IDs as given; an override changes the IDs stored by setupProducts and
		// adoptProduct.
		return productID;
	}

	/**
	 * Holds one validation's arguments between doValidatePurchase and the update() call that sends
	 * them.
	 */
	private class ValidateRequest
	{
		public String userID;
		public String productID;
		public String transationID;
		public String payload;
		public String token;
		public String currency;
		public int    currencyMicros;
		public String customData1;
		public String customData2;
		public boolean restore;
	}

	/**
	 * Holds one purchase error between doPurchaseError and update().
	 */
	private class ErrorRequest
	{
		public String productID;
		public int errorCode;
	}
}
