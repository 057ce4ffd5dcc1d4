package com.IAB;

/**
 * Represents an in-app billing purchase.
 */
public class Purchase {
	
	/** The item type of the purchase */
	String m_pItemType;
	/** The original json string associated with the purchase. */
	String m_pOriginalJson;
	/** The signature of your purchase. */
	String m_pSignature;
	
	/** Constructs a new object from the item type, the JSON string and the signature. */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) {
		m_pItemType = itemType;
		m_pOriginalJson = jsonPurchaseInfo;
		m_pSignature = signature;
	}
	
	/** The item type of the purchase */
	public String getItemType() {return m_pItemType;}
    /** The original JSON string of the purchase. */
    public String getOriginalJson() { return m_pOriginalJson; }
    /** The signature of the purchase. */
    public String getSignature() { return m_pSignature; }
	
	@Override
	public String toString() { return "PurchaseInfo(type:" + m_pItemType + "):" + m_pOriginalJson; }

}
