/*
 * Uploads pending customer-terms and terms-and-conditions acceptances kept in shared preferences,
 * on the IntentService worker thread for each start intent. onHandleIntent checks the two stored
 * id sets in turn and starts one GetDataAsync POST for each non-empty set. The two requests are
 * independent, and their replies arrive later in getValueParse. A reply whose JSON "message" is
 * "success" removes that set's preference entry and calls
 * LoginActivity.setupOfflineDataforPopupsFlag. Any other reply, an empty reply or a parse error
 * leaves the entry in place.
 */
package bleServices;

import android.app.IntentService;
import android.content.Intent;

import com.valbebex.uvdi.LoginActivity;
import com.valbebex.uvdi.parser.GetDataAsync;
import com.valbebex.uvdi.utils.UVDISharedPreference;
import com.valbebex.uvdi.utils.UvdiConstant;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class CustomerandTncWebserviceOfflineCall extends IntentService{
	
	

	public CustomerandTncWebserviceOfflineCall() {
		super("CustomerandTncWebserviceOfflineCall");
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		
		
		//Parma: if the call back has stored then handles this code
		if (UVDISharedPreference.getHashSetCstFlag().size() > 0) {

			CustomerTermsoffline();
	 
		}
		

		
		//Param: if the call back has stored then handles this code
		if (UVDISharedPreference.getHashSetTncFlag().size() > 0) {
			
			TermsnConditionoffine();

		}
	
		
		
	}
	
    public void CustomerTermsoffline(){
		

	String finalsset =null;
		
		Set<String> setCstFlag = UVDISharedPreference.getHashSetCstFlag();
		
		String set = setCstFlag.toString();
		// Set.toString gives "[a, b]", so dropping the first and last characters leaves a
		// comma-separated list: {"12","7"} becomes "12, 7", in the set's iteration order.
		// onHandleIntent only calls this with a non-empty set.
		finalsset =  set.substring(1, set.length() -1);

		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", finalsset);
		params.put("customer_terms", "1");
		
		GetDataAsync mAsync = new GetDataAsync(this,params) {
			
			@Override
			public void getValueParse(String result) {
				
			
					// A null or empty reply is ignored. So is a JSON reply without a "message"
					// key, because get throws into the catch below.
					if (result != null && !result.equalsIgnoreCase("")) {
					
				
					try
					{
						JSONObject custommercodeObjdata = new JSONObject(result);
						
						String cstCodeStatus =custommercodeObjdata.get("message").toString();

						if (cstCodeStatus.equalsIgnoreCase("success")) {
							
							UVDISharedPreference.getPreference().edit()
									.remove("SET_CSTFLAG").apply();
							
							LoginActivity log = new LoginActivity();
							log.setupOfflineDataforPopupsFlag();

						} 
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			
				}
				
					
			}
		};

		mAsync.execute(UvdiConstant.UPLOAD_CUSTOMER_TERMS_OFFLINE);

}
    /**
     * Same flow as CustomerTermsoffline, but for the terms-and-conditions set: it sends "terms"
     * instead of "customer_terms" and removes SET_TNCFLAG on success.
     */
    public void TermsnConditionoffine(){
	
		String finalsset =null;
		
		Set<String> setTncFlag = UVDISharedPreference.getHashSetTncFlag();
		 
			
			
			String tnc = setTncFlag.toString();
			finalsset =  tnc.substring(1, tnc.length() -1);
 
			
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", finalsset);
		params.put("terms", "1");
		
		GetDataAsync mAsync = new GetDataAsync(this,params) {
			
			@Override
			public void getValueParse(String result) {
				
			
					if (result != null && !result.equalsIgnoreCase("")) {
					
				
					try
					{
						JSONObject tncObjdata = new JSONObject(result);
						
						String tncStatus =tncObjdata.get("message").toString();

						if (tncStatus.equalsIgnoreCase("success")) {
							
						UVDISharedPreference.getPreference().edit()
								.remove("SET_TNCFLAG").apply();
							
						LoginActivity log = new LoginActivity();
						log.setupOfflineDataforPopupsFlag();

						} 
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			
				}
				
					
			}
		};

		mAsync.execute(UvdiConstant.UPLOAD_TERMSNCONDITION_OFFLINE);
		

}

}
