package uk.braranex.gbg.billing;

/**
 * Stands in for the app store's in-app billing, which can't be had here.
 * Every purchase answers unpaid (no transaction id) unless a test's own call to
 * completeNextPurchase has set a transaction id to hand out once.
 */
public class StoreBilling
{
	private static String sNextTransactionId;

	public static synchronized String purchase(String productId)
	{
		String id = sNextTransactionId;
		sNextTransactionId = null;
		return id;
	}

	public static synchronized void completeNextPurchase(String transactionId)
	{
		sNextTransactionId = transactionId;
	}
}
