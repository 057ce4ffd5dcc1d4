package com.IAB;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an in-app billing inventory, which is a collection of purchases.
 */
public class Inventory {
	List<Purchase> m_Purchases = new ArrayList<Purchase>();

	Inventory() {}
	
	public String toString() {
		String str = "";
		for(Purchase p : m_Purchases) {
			str += p.m_pOriginalJson + ";";
			str += p.m_pSignature + ";";
		}
		return str;
	}

	
	/** Returns a list of data about each item purchase present in the inventory. */
    public List<Purchase> getAllPurchases() {
        return m_Purchases;
    }
    
	void addPurchase(Purchase p) {
		m_Purchases.add(p);
	}
}
