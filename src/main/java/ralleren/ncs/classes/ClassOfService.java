/*
 * Carries one fare rate as public numeric fields, which are read directly or through getters,
 * together with a rate name and two flags. toString serialises most of them, along with the
 * distance and currency units held in AVL_Service's static fields, into one caret-separated line.
 */
package ralleren.ncs.classes;

import ralleren.ncs.AVL_Service;

public class ClassOfService
{
	public float _APF, _PUM ,_ADU;  
	public float _ADC, _ATU, _ATC; 
	public double _PUT, _APC, _AST; 
	public double _CPC; 
	/**
	 * Stored as a double, so toString prints the default id as "0.0" and not "0".
	 */
	public double _ClassOfServiceID; 
	public float _TieredRange=0;
	public double _InitialExtra=0;
	public double _ExtrasJump=0;
	public boolean _isHotMeter=false;
	public boolean _DefaultClassOfService=true;
	public String _RateName="Taxi";
	
	public ClassOfService()
	{
		
		this._APF = this._PUM = this._ADU = 0;
		this._ADC = this._ATU = this._ATC = 0;
		this._PUT = this._APC = this._AST = 0;
		this._ClassOfServiceID = 0; //default
	}
	
	public float get_APF() { return this._APF; }
	public float get_PUM() { return this._PUM; }
	public float get_ADU() { return this._ADU; }
	public float get_ADC() { return this._ADC; }
	/**
	 * The field is a float; the getter widens it to double.
	 */
	public double get_ATU() { return this._ATU; }
	public float get_ATC() { return this._ATC; }
	public double get_PUT() { return this._PUT; }
	public double get_APC() { return this._APC; }
	public double get_CPC() { return this._CPC; }
	
	public double get_ClassOfServiceID() { return this._ClassOfServiceID; };
	
	public double get_InitialExtra(){ return this._InitialExtra; }
	public double get_ExtrasJump(){ return this._ExtrasJump; }

	public String get_RateName() {
		return _RateName;
	}

	public void set_RateName(String _RateName) {
		this._RateName = _RateName;
	}


	/**
	 * Writes 15 values in this order: id, APF, PUM, PUT, ADU, ADC, ATU, ATC, APC, CPC, distance
	 * unit, currency unit, default flag, hot-meter flag and rate name. _AST, _TieredRange,
	 * _InitialExtra and _ExtrasJump are not written. For a new instance this gives ten "0.0"
	 * values, then the two units, then "true^false^Taxi". Readers of the string depend on this
	 * order.
	 */
	public String toString() {
		String returnType = _ClassOfServiceID+Character.toString('^');
		returnType += _APF+"^"+_PUM+"^"+_PUT+"^";
		returnType += _ADU+"^"+_ADC+"^";
		returnType += _ATU+"^"+_ATC+"^";
		returnType += _APC+"^"+_CPC+"^";
		returnType += AVL_Service.SDUnitOfDistance + "^"+AVL_Service.SDUnitOfCurrency+"^";
		returnType += _DefaultClassOfService+"^"+_isHotMeter+"^"+_RateName;
				    	   
		return returnType;
	}
}
