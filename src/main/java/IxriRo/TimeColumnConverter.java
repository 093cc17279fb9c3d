/*
 * Converts time column values: VARCHAR targets become "HH:mm:ss" text, and other targets go to the
 * base converter.
 */
package IxriRo;

import java.sql.Types;

class TimeColumnConverter extends ColumnValueConverter{
	
	public TimeColumnConverter(){
		super();
	}
	
	@Override
	public Object convert(Object o, int targetType, int length) throws CodedException{
		if(targetType == Types.VARCHAR){
			if(passThrough){
				return o;
			}
			else{
				Object v = valueConverter.convertToObject(o, column.getDataType(), length);
			
				// && binds tighter than ||, so each value type is checked against its own
				// fraction.
				String format = "HH:mm:ss";
				
				// fractional seconds only when the value has them
				if(v instanceof DateTimeValue && ((DateTimeValue) v).getFraction() > 0 || v instanceof TimeValue && ((TimeValue) v).getFraction() > 0){
					format += ".fff";
				}
				
				return stringConverter.convertToString(v, format);
			}
		}
		else{
			return super.convert(o, targetType, length);
		}
	}

}
