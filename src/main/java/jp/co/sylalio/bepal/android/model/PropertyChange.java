/*
 * Describes one property change: the changed object, the property name, and the old and new
 * values, with no setters. OtherFolioPart.updateWith collects lists of these and dispatches them
 * through its change signal.
 */
package jp.co.sylalio.bepal.android.model;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T> 
{
	private T _changedObject;
	private String _propertyName;
	private Object _oldValue;
	private Object _newValue;
	
	/**
	 * Wraps a single change in a new list for callers that expect a list.
	 */
	public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue)
	{
		List<PropertyChange<T>> result = new ArrayList<>();
		
		result.add( new PropertyChange<T>(changedObject, propertyName, oldValue, newValue ) );
		
		return result;
	}

	public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue) {
		super();
		this._changedObject = changedObject;
		this._propertyName = propertyName;
		this._oldValue = oldValue;
		this._newValue = newValue;
	}

	public T getChangedObject() {
		return _changedObject;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}
}
