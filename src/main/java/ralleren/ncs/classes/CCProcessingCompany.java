/*
 * Holds the settings of one card-processing gateway account as mutable string fields with getters
 * and setters, plus one boolean flag. The setters store what they are given as is, while most
 * getters return the value trimmed; get_iGatewayVariable1, get_iGatewayVariable4,
 * get_iAffiliateID, getCompanyName and getVehicleNum return the stored value untouched. toString
 * joins a subset of the fields into one pipe-separated line.
 */
package ralleren.ncs.classes;

public class CCProcessingCompany
{   
	/**
	 * Each of these fields is read through a getter that calls trim(), so callers must not pass
	 * null to their setters or the getter throws NullPointerException.
	 */
	private String  _CompanyAbbreviation= "", _ServiceLink= "", _UserName= "0", _AccountPassword= "", _MerchantId="", _BankId="", _Others="", 
			_iGatewayVariable2= "0",_iGatewayVariable3= "0", _vVersion= "1.0", _vProduct= "", _vKey= "";
	private boolean _isTestCAWKey= false;
	private String _PaymentProcessingMethod="-1";
	private String _MultiStepScenario="1";

	private String CompanyName = "";
	private String VehicleNum = "";

	private String _iAffiliateID = "-1";

	/**
	 * These two start as null, unlike the other strings, and their getters do not trim, so readers
	 * must be ready for null.
	 */
	private String _iGatewayVariable1 = null;
	private String _iGatewayVariable4 = null;

	public String get_iGatewayVariable1() {
		return _iGatewayVariable1;
	}

	public void set_iGatewayVariable1(String _iGatewayVariable1) {
		this._iGatewayVariable1 = _iGatewayVariable1;
	}

	public String get_iGatewayVariable4() {
		return _iGatewayVariable4;
	}

	public void set_iGatewayVariable4(String _iGatewayVariable4) {
		this._iGatewayVariable4 = _iGatewayVariable4;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public void setCompanyName(String companyName) {
		this.CompanyName = companyName;
	}

	public String getVehicleNum() {
		return VehicleNum;
	}

	public void setVehicleNum(String vehicleNum) {
		this.VehicleNum = vehicleNum;
	}

	/**
	 * The setter upper-cases with the default locale and keeps surrounding spaces, and the getter
	 * trims them. For example, " ab " is stored as " AB " and read back as "AB". A null argument
	 * makes the setter throw.
	 */
	public String get_CompanyAbbreviation(){ return this._CompanyAbbreviation.trim(); }
	public void set_CompanyAbbreviation(String CompanyAbbreviation)
	{
		this._CompanyAbbreviation = CompanyAbbreviation.toUpperCase(); 
	}

	public String get_ServiceLink(){ return this._ServiceLink.trim(); }
	public void set_ServiceLink(String ServiceLink){ this._ServiceLink = ServiceLink; }

	public String get_UserName() { return this._UserName.trim(); }
	public void set_UserName(String UserName) { this._UserName = UserName; }

	public String get_AccountPassword() { return this._AccountPassword.trim(); }
	public void set_AccountPassword(String AccountPassword) { this._AccountPassword = AccountPassword; }

	public String get_MerchantId() { return this._MerchantId.trim(); }
	public void set_MerchantId(String MerchantId) { this._MerchantId = MerchantId; }

	public String get_BankId() { return this._BankId.trim(); }
	public void set_BankId(String BankId) { this._BankId = BankId; }

	public String get_iGatewayVariable2() { return this._iGatewayVariable2.trim(); }
	public void set_iGatewayVariable2(String iGatewayVariable2) { this._iGatewayVariable2 = iGatewayVariable2; }

	public String get_vKey() { return this._vKey.trim(); }
	public void set_vKey(String vKey) { this._vKey = vKey; }

	public String get_vProduct() { return this._vProduct.trim(); }
	public void set_vProduct(String vProduct) { this._vProduct = vProduct; }

	public String get_vVersion() { return this._vVersion.trim(); }
	public void set_vVersion(String vVersion) { this._vVersion = vVersion; }

	public String get_iGatewayVariable3() { return this._iGatewayVariable3.trim(); }
	public void set_iGatewayVariable3(String iGatewayVariable3) { this._iGatewayVariable3 = iGatewayVariable3; }

	public String get_Others(){ return this._Others.trim(); }
	public void set_Others(String Others){ this._Others = Others; }

	public boolean get_isTestCAWKey(){ return this._isTestCAWKey; }
	public void set_isTestCAWKey(boolean isTestCAWKey) { this._isTestCAWKey = isTestCAWKey; }
	
	public String get_PaymentProcessingMethod(){ return this._PaymentProcessingMethod.trim(); }
	public void set_PaymentProcessingMethod(String PaymentProcessingMethod){ this._PaymentProcessingMethod = PaymentProcessingMethod; }

	public String get_MultiStepScenario(){ return this._MultiStepScenario.trim(); }
	public void set_MultiStepScenario(String MultiStepScenario){ this._MultiStepScenario = MultiStepScenario; }

	public String get_iAffiliateID() {
		return _iAffiliateID;
	}

	public void set_iAffiliateID(String _iAffiliateID) {
		this._iAffiliateID = _iAffiliateID;
	}

	/**
	 * Joins eight raw, untrimmed fields with "|". The gateway variables, the v-fields, the flag,
	 * the payment and scenario values, the company name and the vehicle number are left out. With
	 * every default in place the result is "||0|||||-1": the user name starts as "0" and the
	 * affiliate id as "-1".
	 */
	public String toString() {
		return _CompanyAbbreviation+"|"+_ServiceLink+"|" +
						_UserName+"|"+	_AccountPassword+"|" +
		_MerchantId+"|"+_BankId+"|" +
		_Others+"|"+_iAffiliateID;
	}
}
