/*
 * Validates field records on save. Each record's number must consist of letters, digits and
 * underscores and must not start with a digit. If "xml_tag" holds property XML, it is parsed into
 * an object with fieldname, length, items, scope and precision properties and checked by field
 * type. Errors block the save, while a column name that does not start with "f" only raises a
 * warning.
 */
package kd.bos.newdevportal.fields;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class FieldsSaveValidator extends AbstractValidator {
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";
	private static final String[] NUMBERS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	private static final String regex = "[a-z0-9A-Z_]+";
	/**
	 * Accepts "[min,max]" with either bracket type on each side and optional minus signs, e.g.
	 * "(0,100]"; spaces inside the brackets do not match.
	 */
	private static final String SCOPE_REGEX = "^[\\[\\(](-?\\d+),(-?\\d+)[\\]\\)]$";

	@Override
	public void validate() {

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			
			String number = (String)dataEntity.getBillNo();
			// The else-if reports at most one number error: the format is checked first, and the
			// leading digit only when the format passes.
			if (!Pattern.matches(regex, number)) {
				addMessage(dataEntity, ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "FieldsSaveValidator_0", BOS_DEVPORTAL_NEW_PLUGIN), ErrorLevel.Error);
			} else if(this.startWithNumber(number)) {
				addMessage(dataEntity, ResManager.loadKDString("编码不能以[0-9]数字开头。", "FieldsSaveValidator_1", BOS_DEVPORTAL_NEW_PLUGIN), ErrorLevel.Error);
			}
			
			String xml = dataEntity.getDataEntity().getString("xml_tag");
			if (StringUtils.isBlank(xml)) {
				continue;
			}
			validate_prop(dataEntity, xml);
		}
		

	}

	private void validate_prop(ExtendedDataEntity dataEntity, String xml) {
		
		DynamicObject propData = XmlSerializerUtil.toDynamicObject(xml, "fieldname", "minlength", "maxlength", "items", 
				"datascope", "scale", "precision");
		String fieldName = propData.getString("fieldname");
		// A name failing the pattern gets only that error; the leading-digit and "f" checks run
		// only for names that pass.
		if (!Pattern.matches(regex, fieldName)) {
			addMessage(dataEntity,
					ResManager.loadKDString("数据库字段名称必须以f开头且由字母、数字或下划线组成。", "FieldsSaveValidator_2", BOS_DEVPORTAL_NEW_PLUGIN),
					ErrorLevel.Error);
		} else {
			if(this.startWithNumber(fieldName)) {
				addMessage(dataEntity, ResManager.loadKDString("数据库字段名称不能以[0-9]数字开头。", "FieldsSaveValidator_3", BOS_DEVPORTAL_NEW_PLUGIN), ErrorLevel.Error);
			}
			
			if (!fieldName.toLowerCase(Locale.ENGLISH).startsWith("f")) {
				addMessage(dataEntity, ResManager.loadKDString("请注意数据库字段名称必须以f开头且由字母、数字或下划线组成。", "FieldsSaveValidator_4", BOS_DEVPORTAL_NEW_PLUGIN),
						ErrorLevel.Warning);
			}
		}
		int maxlength = propData.getInt("maxlength");
		int minlength = propData.getInt("minlength");

		// Equal lengths pass; only a maximum strictly below the minimum is an error.
		if (maxlength < minlength) {
			addMessage(dataEntity, ResManager.loadKDString("\"最大长度\"不能小于\"最小长度\"。", "FieldsSaveValidator_5", BOS_DEVPORTAL_NEW_PLUGIN),
					ErrorLevel.Error);
		}

		String fieldType = (String) dataEntity.getDataEntity().getString("fieldtype");
		if (fieldType.equals("ComboProp") || fieldType.equals("MulComboProp")) {
			validateCombo(dataEntity, propData);
		}
		if (fieldType.equals("BigIntProp") || fieldType.equals("IntegerProp")) {
			validateInteger(dataEntity, propData, fieldType);
		}
		if (fieldType.equals("DecimalProp")) {
			validateDecimal(dataEntity, propData);
		}
	}

	private void validateDecimal(ExtendedDataEntity dataEntity, DynamicObject data) {

		int scale = data.getInt("scale");
		int precision = data.getInt("precision");
		// Scale must be strictly less than precision: scale 2 with precision 2 fails, and with
		// precision 3 it passes.
		if (scale >= precision) {
			addMessage(dataEntity, ResManager.loadKDString("小数精度应小于整体精度。", "FieldsSaveValidator_10", BOS_DEVPORTAL_NEW_PLUGIN), ErrorLevel.Error);
		}
	}

	private void validateInteger(ExtendedDataEntity dataEntity, DynamicObject data, String fieldType) {
		String dataScope = data.getString("datascope");
		if (!StringUtils.isBlank(dataScope)) {
			dataScope = dataScope.trim();
			Pattern pattern = Pattern.compile(SCOPE_REGEX);
			Matcher matcher = pattern.matcher(dataScope);
			if (!matcher.find()) {
				addMessage(dataEntity, ResManager.loadKDString("数值范围格式不正确。", "FieldsSaveValidator_7", BOS_DEVPORTAL_NEW_PLUGIN),
						ErrorLevel.Error);
			} else {
				// Exclusive brackets are turned into inclusive bounds: "(0,10)" becomes min 1 and
				// max 9, while "[-5,5]" stays -5 and 5; "[5,3]" then fails because min exceeds
				// max.
				BigDecimal min = new BigDecimal(matcher.group(1));
				if (dataScope.startsWith("(")) {
					min = min.add(BigDecimal.ONE);
				}
				BigDecimal max = new BigDecimal(matcher.group(2));
				if (dataScope.endsWith(")")) {
					max = max.subtract(BigDecimal.ONE);
				}

				if (min.compareTo(max) > 0) {
					addMessage(dataEntity, ResManager.loadKDString("“数值范围”最小值应小于最大值。", "FieldsSaveValidator_8", BOS_DEVPORTAL_NEW_PLUGIN),
							ErrorLevel.Error);
				} else if (validateScope(dataEntity, min, fieldType)) {
					validateScope(dataEntity, max, fieldType);
				}
			}
		}

	}

	private boolean validateScope(ExtendedDataEntity dataEntity, BigDecimal curVal, String fieldType) {

		DecimalFormat df = new DecimalFormat("#");

		BigDecimal min;
		BigDecimal max;
		if (fieldType.equals("BigIntProp")) {
			min = new BigDecimal(Long.MIN_VALUE);
			max = new BigDecimal(Long.MAX_VALUE);
		} else {
			min = new BigDecimal(Integer.MIN_VALUE);
			max = new BigDecimal(Integer.MAX_VALUE);
		}

		// Both limits are exclusive: for IntegerProp a bound equal to Integer.MAX_VALUE or
		// MIN_VALUE fails, and BigIntProp uses the long limits. The "#" format prints the limits
		// without decimals in the message.
		boolean valid = min.compareTo(curVal) < 0 && max.compareTo(curVal) > 0;
		if (!valid) {
			addMessage(dataEntity,
					String.format(ResManager.loadKDString("数值范围必须位于%1$s ~ %2$s之间。", "FieldsSaveValidator_9", BOS_DEVPORTAL_NEW_PLUGIN),
							df.format(min), df.format(max)),
					ErrorLevel.Error);
			return false;
		}
		return true;
	}

	private void validateCombo(ExtendedDataEntity dataEntity, DynamicObject data) {

		// An empty items string and an empty JSON array "[]" both count as no items configured.
		if (StringUtils.isBlank(data.get("items")) || "[]".equals(data.getString("items"))) {
			addMessage(dataEntity, ResManager.loadKDString("请配置下拉项。", "FieldsSaveValidator_6", BOS_DEVPORTAL_NEW_PLUGIN),
					ErrorLevel.Error);
		}

	}
	
	private boolean startWithNumber(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
		// Leading whitespace is trimmed first, so " 1abc" counts as starting with a digit; blank
		// input returns false.
		return StringUtils.startsWithAny(str.trim(), NUMBERS);
	}
}
