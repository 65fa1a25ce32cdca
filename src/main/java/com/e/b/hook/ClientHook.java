/*
 * Empty marker interface; OfferLoader uses DefaultClientHook when given none.
 */
package com.e.b.hook;

public interface ClientHook {

}
