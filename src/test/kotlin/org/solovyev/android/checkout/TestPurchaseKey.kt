package org.solovyev.android.checkout

/** A test's own call: Google Play's purchases are verified with the test's key in place of the publisher's. */
fun Billing.verifyPurchasesWith(publicKey: String) = setPurchaseVerifier(Billing.newPurchaseVerifier(publicKey))
