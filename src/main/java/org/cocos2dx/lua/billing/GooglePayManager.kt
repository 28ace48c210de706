/*
 * Wraps the Play Billing client in one shared instance so Lua-side code can buy and consume in-app
 * products through callbacks. init checks Play services, builds the client with the purchase
 * listener and connects, reporting onSetupSuccess or falling back to a retry loop. After setup,
 * queryPurchasesDetails looks for owned items and queryProductDetails fetches one product.
 * launchBillingFlow starts a purchase whose outcome arrives in MyPurchasesUpdatedListener, and
 * comsume consumes it by token. Every outcome goes to the single OnGpPaySupportListener stored by
 * init, so init must run before any other call.
 */
package org.cocos2dx.lua.billing

import android.app.Activity
import android.content.Context
import android.util.Log

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.buildtools.reloc.com.google.common.collect.ImmutableList

import org.cocos2dx.lua.billing.room.PurchaseBean

/**
 * Reached through getInstance; the client and listener fields are shared by every caller of that
 * instance.
 */
class GooglePayManager {
    /**
     * Stays null when Play services are unavailable, in which case the query and launch methods
     * report onSetupError instead of calling the client.
     */
    @JvmField
    var mBillingClient: BillingClient? = null
    private var mOnGpPaySupportListener: OnGpPaySupportListener? = null
    private var mContext: Context? = null

    companion object {
        private val instance = GooglePayManager()

        @JvmStatic
        fun getInstance(): GooglePayManager = instance
    }
    /**
     * Overwrites any earlier context and listener, so a second call redirects all later callbacks
     * to the new listener.
     */
    fun init(context: Context, onGpPaySupportListener: OnGpPaySupportListener) {
        mContext = context
        mOnGpPaySupportListener = onGpPaySupportListener
        // Example: if the check returns anything but ConnectionResult.SUCCESS, no client is built
        // and the listener gets onSetupError at once.
        if (isGooglePlayServicesAvailable(context)) {
            mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(MyPurchasesUpdatedListener())
                .build()
            startConnection()
        } else {
            mOnGpPaySupportListener!!.onSetupError()
        }
    }

    /**
     * Only an OK setup result reaches onSetupSuccess; a non-OK result or a later disconnection
     * goes to retryBillingServiceConnection and produces no listener callback.
     */
    private fun startConnection() {
        if (mBillingClient != null) {
            mBillingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        if (mOnGpPaySupportListener != null) {
                            mOnGpPaySupportListener!!.onSetupSuccess()
                        }
                    } else {
                        retryBillingServiceConnection()
                    }
                }
                override fun onBillingServiceDisconnected() {
                    retryBillingServiceConnection()
                }
            })
        } else {
            mOnGpPaySupportListener!!.onSetupError()
        }
    }
    /**
     * When the client is not ready this only reconnects and does not query, so the caller must
     * call again after onSetupSuccess.
     */
    fun queryPurchasesDetails() {
        if (mBillingClient == null) {
            mOnGpPaySupportListener!!.onSetupError()
            return
        }
        if (!mBillingClient!!.isReady) {
            startConnection()
        } else {
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            // Only in-app products are queried; an OK result with an empty list and a non-OK
            // result both lead to onContinuePurchase.
            mBillingClient!!.queryPurchasesAsync(
                params
            ) { billingResult, list ->
                if (billingResult.responseCode == BillingResponseCode.OK && !list.isEmpty()) {
                    mOnGpPaySupportListener!!.onQueryPurchaseSuccess(billingResult, list)
                } else {
                    mOnGpPaySupportListener!!.onContinuePurchase()
                }
            }
        }
    }
    /**
     * Like queryPurchasesDetails, an unready client triggers a reconnect and no product query.
     */
    fun queryProductDetails(productId: String) {
        if (mBillingClient == null) {
            mOnGpPaySupportListener!!.onSetupError()
            return
        }
        if (!mBillingClient!!.isReady) {
            startConnection()
        } else {
            val productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
            // "fff" is the value of BillingClient.FeatureType.PRODUCT_DETAILS. A non-OK answer ends
            // the query early with onQueryProductFail carrying that response code.
            val billingResult = mBillingClient!!.isFeatureSupported("fff")
            if (billingResult.responseCode != BillingResponseCode.OK) {
                mOnGpPaySupportListener!!.onQueryProductFail(billingResult.responseCode)
                return
            }
            val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
            // Only the first entry of the returned list is passed on; an empty list is reported as
            // a failure with the result's response code.
            mBillingClient!!.queryProductDetailsAsync(
                params
            ) { billingResult, list ->
                if (billingResult.responseCode != BillingResponseCode.OK || list.size <= 0) {
                    mOnGpPaySupportListener!!.onQueryProductFail(billingResult.responseCode)
                } else {
                    mOnGpPaySupportListener!!.onQueryProductSuccess(list[0])
                }
            }
        }
    }
    /**
     * The BillingResult returned by launchBillingFlow is not used; success or failure of the
     * purchase arrives later through MyPurchasesUpdatedListener.
     */
    fun launchBillingFlow(activity: Activity, productDetails: ProductDetails) {
        if (mBillingClient == null) {
            mOnGpPaySupportListener!!.onSetupError()
            return
        }
        val productDetailsParamsList = ImmutableList.of(
            ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build()
        )
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        mBillingClient!!.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Has no null check on the client, so it relies on init having built one; the outcome is
     * reported only through onComsumeSuccess or onComsumeFail.
     */
    fun comsume(comsumeProductId: String, purchaseToken: String, comsumeGoogleOrderId: String) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()
        val listener = ConsumeResponseListener { billingResult, purchaseToken ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                Log.i("xxx", "onConsumeResponse: is ok")
                // The token here is the one passed back by the consume callback, which shadows the
                // method parameter of the same name.
                val bean = PurchaseBean(
                    comsumeProductId,
                    purchaseToken,
                    comsumeGoogleOrderId,
                    0
                )
                mOnGpPaySupportListener!!.onComsumeSuccess(bean)
            } else {
                mOnGpPaySupportListener!!.onComsumeFail()
            }
        }
        mBillingClient!!.consumeAsync(consumeParams, listener)
    }

    /**
     * Makes up to three connection attempts, counted from 1 to maxTries.
     */
    fun retryBillingServiceConnection() {
        val maxTries = 3
        var tries = 1
        var isConnectionEstablished = false
        // Each pass calls startConnection again; tries advances only in a callback or on an
        // exception, and isConnectionEstablished becomes true only when a callback sees OK.
        do {
            try {
                mBillingClient!!.startConnection(object : BillingClientStateListener {
                    override fun onBillingServiceDisconnected() {
                        tries++
                    }

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingResponseCode.OK) {
                            isConnectionEstablished = true
                        } else {
                            tries++
                        }
                    }
                })
            } catch (exc: Exception) {
                tries++
            }
        } while (tries <= maxTries && !isConnectionEstablished)
    }

    /**
     * Dereferences the client with !!, so reading this before a client is built throws.
     */
    val isReady: Boolean
        get() = mBillingClient!!.isReady

    /**
     * The context is dereferenced with !!, so a null argument throws instead of returning false.
     */
    fun isGooglePlayServicesAvailable(context: Context?): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        return googleApiAvailability != null && googleApiAvailability.isGooglePlayServicesAvailable(context!!) == ConnectionResult.SUCCESS
    }

    /**
     * Each billing step has its own pair of callbacks; onContinuePurchase means the owned-purchase
     * query found nothing to handle.
     */
    interface OnGpPaySupportListener {
        fun onPurchaseSuccess(purchase: Purchase?)
        fun onPurchaseFail(responseCode: Int)
        fun onQueryProductSuccess(productDetails: ProductDetails)
        fun onQueryProductFail(responseCode: Int)
        fun onQueryPurchaseSuccess(billingResult: BillingResult, list: List<Purchase>)
        fun onSetupSuccess()
        fun onSetupError()
        fun onComsumeSuccess(bean: PurchaseBean)
        fun onContinuePurchase()
        fun onComsumeFail()
    }

    /**
     * Registered on the client in init, so it receives the result of every launchBillingFlow call.
     */
    private inner class MyPurchasesUpdatedListener : PurchasesUpdatedListener {
        override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
            if (billingResult.responseCode == BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                if (mOnGpPaySupportListener != null) {
                    // When several purchases arrive together only the first is reported; a null
                    // listener here drops the success silently.
                    val purchase = purchases[0]
                    mOnGpPaySupportListener!!.onPurchaseSuccess(purchase)
                }
            } else {
                mOnGpPaySupportListener!!.onPurchaseFail(billingResult.responseCode)
            }
        }
    }
}
