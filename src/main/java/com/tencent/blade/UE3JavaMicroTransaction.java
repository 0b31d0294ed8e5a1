/*
 * Bridges the game to in-app billing through IabHelper, moving product lists, purchase results and
 * consumption back to the game as UE3JavaApp native callbacks. Init creates the helper, stores the
 * product and consumable lists and starts setup; on success it queries inventory and sends each
 * product's details. BeginPurchase or BeginPurchase_Ex records the product index and launches the
 * purchase flow. The purchase, consume and verify listeners share PurchasingItemIndex and
 * PurchasingPayload, and each terminal path calls EndPurchase to reset them. Every game
 * notification is wrapped in a UE3JavaAsyncTask callback and queued with FinishedTask instead of
 * being called directly.
 */
package com.tencent.blade;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.tencent.blade.util.IabHelper;
import com.tencent.blade.util.IabResult;
import com.tencent.blade.util.Inventory;
import com.tencent.blade.util.Purchase;
import com.tencent.blade.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class UE3JavaMicroTransaction {
	
	
	/**
	 * Passed with every launchPurchaseFlow call; the hosting activity's results reach the helper
	 * through handleActivityResult.
	 */
	public static int RC_REQUEST = 16911; // request code for the purchase flow
	
	Activity ApplicationContext = null;
	Handler handler = null;
	
	
	IabHelper mHelper = null;

	
	
	/**
	 * Positions in this list are the indices the game uses: BeginPurchase takes one, and success
	 * callbacks send the SKU's position back via indexOf.
	 */
	List<String> ProductIDList = new ArrayList<String>();	
	/**
	 * SKUs in this list are consumed after a successful purchase, and a failed purchase of one of
	 * them is re-checked against owned items.
	 */
	List<String> ConsumeProductIDList = new ArrayList<String>();
	/**
	 * -1 means no purchase is in progress; StartPurchase sets it and EndPurchase restores it.
	 */
	int PurchasingItemIndex = -1;
	String PurchasingPayload = "";
	
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
           Logger.LogOut("Query inventory finished.");
            if (result.isFailure()) {
            	Logger.LogOut("Failed to query inventory: " + result);
                return;
            }

        	Logger.LogOut("Query got inventory was successful.");
                
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mInventoryListenerForAvailablePurchases = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	Logger.LogOut("Query inventory finished.");
            
            // Is it a failure?
            if (result.isFailure()) {
               Logger.LogOut("Failed to query inventory: " + result);
                return;
            }

        	Logger.LogOut("Query inventory was successful.");
        	
        	SkuDetails SkuDetail;
        	// Only SKUs in ProductIDList with details in the inventory are reported, one queued
        	// task each; SKUs without details are skipped silently.
        	for ( String S : ProductIDList )
            {
        		SkuDetail = inventory.getSkuDetails(S);
        		if (SkuDetail != null)
        			QueryItemsFinished(SkuDetail);
            }
        	
        	
        	// Cross-thread, inform game of available purchases
            UE3JavaAsyncTask Task = new UE3JavaAsyncTask();
            // Queued after all per-product tasks, so the game gets the completion signal last.
            Task.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() {
            	@Override
            	public void Execute()
            	{
     				UE3JavaApp.NativeCallback_MTQueryItemsFinished();
            	}
            };
            Task.FinishedTask();
      }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) 
        {
        	Logger.LogOut("Purchase finished: " + result + ", purchase: " + purchase);
            
            if (result.isFailure()) 
            {
            	// A failed consumable is not reported yet: VerifyPurchase queries owned purchases
            	// and either consumes the item or reports the failure. Other failures end the
            	// purchase and report false immediately.
            	if (ConsumeProductIDList.contains( GetPurchasingItem() ) == true)
            	{
            		VerifyPurchase();
            	}
            	else
            	{
            		EndPurchase();
        			// Cross-thread, notify the game that the purchase ended
            		UE3JavaAsyncTask Task = new UE3JavaAsyncTask();
            		Task.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() {
        				@Override
        				public void Execute()
        				{
        					// Failure report: empty SKU, JSON and signature, success false and
        					// index -1.
        					UE3JavaApp.NativeCallback_MTPurchaseComplete("", false, 1, -1.0F, "","");
        				}
            		};
            		Task.FinishedTask();
            	}
            }
            else
            {
            	// A consumable is consumed before the game hears of it; mConsumeFinishedListener
            	// ends the purchase and sends the completion.
            	if (ConsumeProductIDList.contains( purchase.getSku() ) == true)
            	{
            		Logger.LogOut("consumption: " + purchase.getSku());
                   mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            	}
            	else
            	{
            		EndPurchase();
            		Logger.LogOut("Purchase successful.");
            		
            		// Cross-thread, inform game purchase was a success
            		 UE3JavaAsyncTask Task = new UE3JavaAsyncTask();
            		 Task.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() {
             			@Override
              			public void Execute()
              			{
                 			Logger.LogOut("purchase info: " +  purchase.toString()); 
                 			
                 			/* 현지 구매 정보를 phone storage에 보관 */
                 			OnSavePurchaseData(1, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
                 			// indexOf gives -1 when the SKU is not in ProductIDList, for example
                 			// after BeginPurchase_Ex with an unlisted ID.
                 			UE3JavaApp.NativeCallback_MTPurchaseComplete(purchase.getSku(), true, 0, ProductIDList.indexOf(purchase.getSku()), purchase.getOriginalJson(), purchase.getSignature());
              			}
                  };
            	  Task.FinishedTask();
            	}
            }
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(final Purchase purchase, IabResult result) 
        {
            // Success reports the same data as a non-consumable purchase, including saving it to
            // preferences.
            if (result.isSuccess()) 
            {
            	EndPurchase();
            	 // Cross-thread, inform that the consumed product was successfully purchased
            	 UE3JavaAsyncTask Task = new UE3JavaAsyncTask();
            	 Task.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() {
        			@Override
         			public void Execute()
         			{
            			Logger.LogOut("purchase info: " +  purchase.toString()); 
            			OnSavePurchaseData(1, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
            			UE3JavaApp.NativeCallback_MTPurchaseComplete(purchase.getSku(), true, 0 , ProductIDList.indexOf(purchase.getSku()), purchase.getOriginalJson(), purchase.getSignature());
         			}
            	 };
            	 Task.FinishedTask();
     
            	Logger.LogOut("Consumption successful. Provisioning.");
            }
            else 
            {
            	// On failure, the purchase state is reset and the error logged; no completion
            	// callback is queued on this path.
            	EndPurchase();
            	Logger.LogOut("Error while consuming: " + result);
            }
            
            Logger.LogOut("End consumption flow.");
        }
    };
    
    
    // Listener that checks the inventory for the item whose purchase reported a failure
    IabHelper.QueryInventoryFinishedListener mVerifyInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
        	Logger.LogOut("Verity: Query inventory finished.");
            
            // Is it a failure?
            if (result.isFailure()) 
            {
               Logger.LogOut("Verity: Failed to query inventory: " + result);
                return;
            }

        	Logger.LogOut("Verity: Query got inventory was successful.");
        	
        	// GetPurchasingItem returns "" when no purchase is in progress, so the lookup then
        	// finds nothing and a failure is reported.
        	Purchase purchase = inventory.getPurchase(GetPurchasingItem());
			if (purchase == null)
			{
				EndPurchase();

				Logger.LogOut("Verity: Purchase failed.");
				// Cross-thread, notify the game that the purchase ended
				UE3JavaAsyncTask Task = new UE3JavaAsyncTask();
				Task.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() {
					@Override
					public void Execute()
					{
						UE3JavaApp.NativeCallback_MTPurchaseComplete("", false, 1, -1.0F, "","");
					}
				};
				Task.FinishedTask();
			}
			else
			{
				Logger.LogOut("Verity: Consume item: " + purchase.getSku());
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
        	
        }
    };

    
	/**
	 * Only stores the activity and handler; Init must run before any billing call, because mHelper
	 * stays null until then.
	 */
	public UE3JavaMicroTransaction(Activity ApplicationActivity, Handler AppHandler)
	{
		Logger.LogOut("UE3JavaMicroTransaction created. : " + ApplicationActivity);
		
		ApplicationContext = ApplicationActivity;
		handler = AppHandler;
	}
	
	/**
	 * Product lists are replaced, not merged, on each call. Setup is asynchronous, so
	 * NativeCallback_MTInit fires later from the setup listener.
	 */
	public void Init(String Base64PublicKey, String[] ProductIDs, String[] ConsumeProductIDs)
	{
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(ApplicationContext, Base64PublicKey, handler);
		
		// enable debug logging outside of shipping builds
		if (UE3JavaApp.NativeCallback_IsShippingBuild() == false)
			mHelper.enableDebugLogging(true, "UE3");
		
		Logger.LogOut("UE3JavaMicroTransaction Init ConsumeProductIDs:" + ConsumeProductIDs.length);

		int Index;
		
		// Add all of the Product IDs
		if (ProductIDList != null)
			ProductIDList.clear();
		
		// List order follows the ProductIDs array, fixing the indices the game uses for purchases.
		for (Index = 0; Index < ProductIDs.length; ++Index)
		{
			Logger.LogOut("ProductID " + Index +" "+ ProductIDs[Index]);
			ProductIDList.add(ProductIDs[Index]); 
		}
		
		// Add all of the consumable Product IDs
		if (ConsumeProductIDList != null)
			ConsumeProductIDList.clear();
		
		for (Index = 0; Index < ConsumeProductIDs.length; ++Index)
		{
			Logger.LogOut("ConsumeProductID " + Index +" "+ ConsumeProductIDs[Index]);
			ConsumeProductIDList.add(ConsumeProductIDs[Index]);
		}
	
		
		
		Logger.LogOut("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		
            public void onIabSetupFinished(IabResult result) {
            	Logger.LogOut("Setup finished.");
				
                if (!result.isSuccess()) {
                    // There was a problem setting up billing.
                	Logger.LogOut("Problem setting up in-app billing: " + result);
                	UE3JavaApp.NativeCallback_MTInit(false);
					return;
                }
                else
                {
                	UE3JavaApp.NativeCallback_MTInit(true);
           		}

                Logger.LogOut("Setup successful. Querying inventory.");
                // The inventory query runs only after a successful setup; the failure branch
                // returns first.
                QueryForAvailablePurchases();
            }
        });
	}
	
	// Accepts every developer payload.
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }
	
	/**
	 * After this, mHelper is null, so purchase and query methods would throw NullPointerException
	 * until Init runs again.
	 */
	public void Dispose()
	{
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
		
		handler = null;
		ApplicationContext = null;
		
		Logger.LogOut("UE3JavaMicroTransaction Disposing.");
	}
	
	public void QueryForAvailablePurchases()
	{
		Logger.LogOut("UE3JavaMicroTransaction QueryForAvailablePurchases");
		
		// Passes ProductIDList so the listener can read SkuDetails for each product.
		mHelper.queryInventoryAsync(true, ProductIDList, mInventoryListenerForAvailablePurchases);
	}
	
	/**
	 * The final SkuDetail is captured by the callback and read when the task runs, not when it is
	 * queued.
	 */
	private void QueryItemsFinished(final SkuDetails SkuDetail)
	{
		// Cross-thread, pass the details of a product to the game
		UE3JavaAsyncTask Task = new UE3JavaAsyncTask();
		Task.GameThreadCallback = new UE3JavaAsyncTask.CallbackInterface() {
			@Override
			public void Execute()
			{
				Logger.LogOut("QueryItemsFinished");
				Logger.LogOut("         Identifier: " + SkuDetail.getSku());
				Logger.LogOut("        DisplayName: " + SkuDetail.getTitle());
				Logger.LogOut("DisplayDescription : " + SkuDetail.getDescription());
				Logger.LogOut("      DisplayPrice : " + SkuDetail.getPrice());
				UE3JavaApp.NativeCallback_MTQueryItemsAsyncResponse(SkuDetail.getSku(), SkuDetail.getTitle(), SkuDetail.getDescription(), SkuDetail.getPrice());
			}
		};
		Task.FinishedTask();
	}
	void StartPurchase(int Index)
	{
		PurchasingItemIndex = Index;
	}
	
	
	void EndPurchase()
	{
		// Clearing the payload here keeps one purchase's payload from carrying over to the next.
		PurchasingItemIndex = -1;
		InitPurchasingPayload();

	}
	
	boolean PurchaseIsFinished()
	{
		return PurchasingItemIndex == -1;
	}
	
	String GetPurchasingItem()
	{
		// Bounds-checked lookup: with three products, index 3 or -1 gives "" rather than throwing.
		return (PurchasingItemIndex == -1 ||  ProductIDList.size() <= PurchasingItemIndex) ? "" : ProductIDList.get(PurchasingItemIndex);
	}
	
	
	void InitPurchasingPayload()
	{
		Logger.LogOut("InitPurchasingPayload ");
		PurchasingPayload = "";
	}
	
	void SetPurchasingPayload(String stPayload)
	{
		Logger.LogOut("SetPurchasingPayload " + stPayload);
		PurchasingPayload = stPayload;
	}
	
	String GetPurchasingPayload()
	{
		Logger.LogOut("GetPurchasingPayload " + PurchasingPayload);
		return PurchasingPayload;
	}
	
	public boolean BeginPurchase(int Index)
	{
		Logger.LogOut("BeginPurchase " + Index);
			
		// Only the upper bound is checked, so callers must pass Index >= 0. On false, no purchase
		// state changes.
		if (ProductIDList.size() <= Index)
		{
			Logger.LogOut("ProductIDList size: " + ProductIDList.size() + " Invalid Index : " + Index );
			return false;
		}
			
		StartPurchase(Index);
		String payload = "" ;
		Logger.LogOut("BeginPurchase payload = " + PurchasingPayload);
		if(PurchasingPayload.length()>0)
			payload = PurchasingPayload; 
	
        // The payload is whatever SetPurchasingPayload stored since the last EndPurchase, or "" if
        // none was set.
        mHelper.launchPurchaseFlow(ApplicationContext, ProductIDList.get(Index), RC_REQUEST, 
               mPurchaseFinishedListener, payload);
        return true;
	}

	public boolean BeginPurchase_Ex(int Index,String sProductID)
	{
		Logger.LogOut("BeginPurchase " + Index + "sProuctID : " + sProductID);
			
		// Only an empty ID is rejected. A null ID passes this test, since "".equals(null) is
		// false.
		if ("".equals(sProductID))
		{
			Logger.LogOut("ProductID is NULL !! " );
			return false;
		}
			
		// Index is stored even though sProductID is what gets bought; GetPurchasingItem and the
		// failure path read ProductIDList at this index.
		StartPurchase(Index);
		String payload = "" ;
		Logger.LogOut("BeginPurchase payload = " + PurchasingPayload);
		if(PurchasingPayload.length()>0)
			payload = PurchasingPayload; 
	
        mHelper.launchPurchaseFlow(ApplicationContext,sProductID, RC_REQUEST, 
               mPurchaseFinishedListener, payload);
        return true;
	}	

	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// Forwards the activity result so the helper can match RC_REQUEST and finish the purchase
		// flow.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
		
	public void OnSavePurchaseData(int nPurchaseStatus,String szProductCode,String szPurchaseInfo,String szSignature)
	{
		Logger.LogOut("UE3JavaMicfoTransaction::OnSavePurchaseData:" + nPurchaseStatus);
		
		String szFriendID = "";
		// One fixed private preferences file holds a single record, so each call overwrites the
		// previous purchase.
		SharedPreferences pref = ApplicationContext.getSharedPreferences("BladePurchaseData",Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("nPurchaseStatus", nPurchaseStatus);
		edit.putString("szProductCode", szProductCode);
		edit.putString("szPurchaseInfo", szPurchaseInfo);
		edit.putString("szSignature", szSignature);
		edit.putString("szFriendID", szFriendID);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded.
		edit.commit();
		
	}
	
	    
	void VerifyPurchase()
	{
		// Queries owned purchases only, without product details, so mVerifyInventoryListener can
		// check for GetPurchasingItem.
		mHelper.queryInventoryAsync(false, mVerifyInventoryListener);
	}
	    
    
}
