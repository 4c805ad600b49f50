/*
 * Lets a designer set a date field's selectable range: a start bound and an end bound, each chosen
 * as a fixed date-time constant, a common date with an optional time of day, or a free formula.
 * When the form opens, the MinDate and MaxDate expressions from the "context" custom parameter go
 * through an ordered chain of matchers, which fills in the matching choice and shows its panel.
 * Changing a bound's choice swaps the visible panel, and the formula buttons open a modal editor
 * whose result comes back through closedCallBack. On returnData the choices are turned back into
 * expressions, validated and sent to the parent as three property updates. The page cache keeps
 * the field type, which propagates the DateField rule that time of day is zero.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SelectableRangeEditPlugin extends AbstractPropertyPlugin
{
	private static final String VALUE = "value";
	private static final String PROPERTY_NAME = "propertyName";
	private static final String META_TYPE = "metaType";
	private static final String ITEM_ID = "itemId";
	private static final String EXPR_ENDDATE = "expr_enddate";
	private static final String EXPR_STARTDATE = "expr_startdate";
	private static final String MIN_DATE = "MinDate";
	private static final String MAX_DATE = "MaxDate";
    private static final String EXPR_TODAY = "now()";
    private static final String EXPR_YESTERDAY = "dateAdd(now(), -1)";
    private static final String EXPR_THIS_SATURDAY = "dateAdd(now(), 6 - weekday(now()))";
    private static final String EXPR_THIS_MONTH_FIRST_DAY = "dateAdd(now(), 1 - monthday(now()))";
	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Log log = LogFactory.getLog(SelectableRangeEditPlugin.class);
	/**
	 * Page-cache key for the field type read from the context; propertyChanged reads it back
	 * later.
	 */
	private static final String TYPE = "_Type_";
	private static final String START_DATE = "startdate";
	private static final String END_DATE = "enddate";

	private static final String COMMON = "common";
	private static final String END_DATE_COMMON_PANEL = "enddatecommonpanel";

	private static final String FORMULA = "formula";
	private static final String END_DATE_FORMULA_PANEL = "enddateformulapanel";

    private static final String CONSTANT = "constant";
    private static final String END_DATE_CONST_PANEL = "enddateconstpanel";

	private static final String START_DATE_COMMON_PANEL = "startdatecommonpanel";
	private static final String START_DATE_FORMULA_PANEL = "startdateformulapanel";
	private static final String START_DATE_CONST_PANEL = "startdateconstpanel";

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String START_TIME = "starttime";
	private static final String END_TIME = "endtime";
	private static final String START_DATE_FORMULA = "startdateformula";
	private static final String END_DATE_FORMULA = "enddateformula";

	/**
	 * Ordered matchers that loadResult builds. Each takes {expression, "start" or "end"}, and on a
	 * match it fills that side's model fields, shows its panel and returns true.
	 */
	private List<Predicate<String[]>> matchFunctions = new ArrayList<>();

	private boolean match(){
		return true;
	}
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        // Date-valued changes are handled here and end the method, so only string-valued changes
        // reach the panel switch below.
        if (value instanceof Date){
        	Date newValue= (Date) value;
            switch (name) {
                case "startdateconst":
                case "enddateconst":
                	if ("DateField".equals(getView().getPageCache().get(TYPE))){
						Calendar calendar = new GregorianCalendar();
						calendar.setTime(newValue);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);
						int second = calendar.get(Calendar.SECOND);
						// Each component is non-negative, so the sum is positive exactly when any
						// is nonzero. For example, 13:45:10 on a day is reset to 00:00:00 of the
						// same day.
						if ((hour+minute+second)>0){
							calendar.set(Calendar.HOUR_OF_DAY,0);
							calendar.set(Calendar.MINUTE,0);
							calendar.set(Calendar.SECOND,0);
							// The corrected value is written inside beginInit/endInit, and
							// updateView then pushes it to the screen.
							getModel().beginInit();
							getModel().setValue(name,calendar.getTime());
							getModel().endInit();
							getView().updateView(name);
						}
					}

					break;
            }
        	return;
        }
        if(!(value instanceof String)) return;
        String newValue= (String) value;
        switch (name) {
            // Hiding all three panels first means at most one panel per side is visible after the
            // switch.
            case START_DATE:
                hideStartPanel();
                switchStartPanel(newValue);
                break;
            case END_DATE:
                hideEndPanel();
                switchEndPanel(newValue);
                break;
        }
    }

    private void switchEndPanel(String newValue) {
	    String panel=null;
	    switch (newValue){
	        case COMMON: panel=END_DATE_COMMON_PANEL;break;
            case FORMULA: panel=END_DATE_FORMULA_PANEL;break;
            case CONSTANT: panel=END_DATE_CONST_PANEL;break;
            // "null" is the string sentinel that afterCreateNewData writes for "no choice", and it
            // leaves every panel of that side hidden.
            case "null": break;
        }
        if (panel!=null) {
            this.getView().setVisible(Boolean.TRUE, panel);
        }
    }

	private void switchStartPanel(String newValue) {
		String panel=null;
		switch (newValue){
			case COMMON: panel= START_DATE_COMMON_PANEL;break;
			case FORMULA: panel= START_DATE_FORMULA_PANEL;break;
            case CONSTANT: panel=START_DATE_CONST_PANEL;break;
			case "null":break;
		}
		if (panel!=null) {
			this.getView().setVisible(Boolean.TRUE, panel);
		}
	}

	@Override
    public void afterCreateNewData(EventObject e) {

		// The context is a JSON array, and only its first element is used. If the parameter is
		// absent, a KDBizException is thrown, so the form cannot initialise without it.
		JSONObject context = Optional.ofNullable((JSONArray) getView()
				.getFormShowParameter().getCustomParam("context"))
				.map(arr -> arr.getJSONObject(0))
				.orElseThrow(() -> new KDBizException(
						ResManager.loadKDString("缺失日期字段上下文","SelectableRangeEditPlugin_0",BOS_DESIGNER_PLUGIN)));
	    //上下文中不存在为null
        String minDateExpr = context.getString(MIN_DATE);
        String maxDateExpr = context.getString(MAX_DATE);

		// The raw expressions go into the model first because loadResult reads them back from
		// there.
		getModel().setValue(EXPR_ENDDATE,maxDateExpr);
		getModel().setValue(EXPR_STARTDATE,minDateExpr);

		// Both choices are reset and all panels hidden before matching, so a bound that no matcher
		// recognises stays "null" with no panel shown.
		getModel().setValue(START_DATE,"null");
		getModel().setValue(END_DATE,"null");
		hideAllPanel();

		loadResult();
		//从上下文获取日期、日期时间
		getView().getPageCache().put(TYPE, context.getString(TYPE));
		String type=context.getString(TYPE);
		// For DateField the times are forced to 0 and locked. storeResult then turns 0 into
		// "00:00:00", so a common date still carries an explicit midnight.
		if ("DateField".equals(type)){
			getModel().setValue(START_TIME,Integer.valueOf(0));
			getModel().setValue(END_TIME,Integer.valueOf(0));
			getView().setEnable(false,START_TIME,END_TIME);
		}

	}


	private void hideStartPanel(){
        getView().setVisible(Boolean.FALSE, START_DATE_COMMON_PANEL, START_DATE_FORMULA_PANEL, START_DATE_CONST_PANEL);
	}
    private void hideEndPanel(){
        getView().setVisible(Boolean.FALSE, END_DATE_COMMON_PANEL, END_DATE_FORMULA_PANEL, END_DATE_CONST_PANEL);

    }
    private void hideAllPanel(){
        getView().setVisible(Boolean.FALSE,START_DATE_COMMON_PANEL, START_DATE_FORMULA_PANEL, START_DATE_CONST_PANEL,
                 END_DATE_COMMON_PANEL, END_DATE_FORMULA_PANEL, END_DATE_CONST_PANEL);
    }

	private void loadResult(){

        String exprStartDate = (String) this.getModel().getValue(EXPR_STARTDATE);
        String exprEndDate = (String) this.getModel().getValue(EXPR_ENDDATE);

        matchFunctions = new ArrayList<>(10);
        matchFunctions.add(this::isConstantDate);
        matchFunctions.add(this::isCommonDate);
        matchFunctions.add(this::isCommonDateTime);
        matchFunctions.add(this::isFormula);

        // The first matcher that returns true wins. The formula test accepts any expression the
        // engine runs, so it sits last; placed earlier, it would claim a recognised constant or
        // common expression whenever that expression also ran.
        for (Predicate<String[]> func : matchFunctions){
            if (func.test(new String[]{exprStartDate,"start"})) {
             break;
            }
        }
        for (Predicate<String[]> func : matchFunctions){
            if (func.test(new String[]{exprEndDate,"end"})) {
                break;
            }
        }

    }

    /**
     * 将seconds转换为 时:分:秒
     *
     */
    private String secondToTime(int second){
    	// A negative value marks "no time" and yields "", which makes commonToExpr emit the bare
    	// date expression. Example: 3725 gives 1 hour, remainder 125, then 2 minutes, remainder 5,
    	// so "01:02:05".
    	if (second<0) return "";
		int hours=second/3600;
		second=second%3600;
		int minutes=second/60;
		second=second%60;
		return String.format("%02d:%02d:%02d",hours,minutes,second);
	}

	/**
	 *
	 * 在窗口保存时触发，根据相关项目保存到赋值表达式中，真正起作用的是[赋值表达式]，根据其来重新解析时间・
	 * 设置值到起始、结束日期值中
	 *
	 */
	private void storeResult(){
		// Each side is converted on its own. Any choice other than the three known ones, including
		// "null", stores an empty expression, which means an open bound.
		Object startDate = getModel().getValue(START_DATE);

		if (CONSTANT.equals(startDate)) {
			getModel().setValue(EXPR_STARTDATE, processDateConst("startdateconst"));
		} else if (COMMON.equals(startDate)) {
			// START_DATE + COMMON forms the model key "startdatecommon", and START_TIME holds
			// seconds of the day.
			getModel().setValue(EXPR_STARTDATE, commonToExpr((String) getModel().getValue(START_DATE + COMMON), secondToTime((Integer) getModel().getValue(START_TIME))));

		} else if (FORMULA.equals(startDate)) {
			getModel().setValue(EXPR_STARTDATE, getModel().getValue(START_DATE + FORMULA));
		} else {
			getModel().setValue(EXPR_STARTDATE, "");
		}
		Object endDate = getModel().getValue(END_DATE);
		if (CONSTANT.equals(endDate)) {
			getModel().setValue(EXPR_ENDDATE, processDateConst("enddateconst"));
		} else if (COMMON.equals(endDate)) {
			getModel().setValue(EXPR_ENDDATE, commonToExpr((String) getModel().getValue(END_DATE + COMMON), secondToTime((Integer) getModel().getValue(END_TIME))));
		} else if (FORMULA.equals(endDate)) {
			getModel().setValue(EXPR_ENDDATE, getModel().getValue(END_DATE + FORMULA));
		} else {
			getModel().setValue(EXPR_ENDDATE, "");
		}

	}

	private String processDateConst(String dateConstKey) {
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(FORMAT);
		Object date=getModel().getValue(dateConstKey);
		if(date instanceof Date)
		return	simpleDateFormat.format(date);
		return "";
	}

	private Object commonToExpr(String datecommonValue,String timeValue){
		// Example: "yesterday" with "08:30:00" gives left(dateAdd(now(), -1), 11) + "08:30:00",
		// which is the first 11 characters of the date expression followed by the quoted time.
		if (StringUtils.isNotEmpty(timeValue))
			return String.format("left(%s, 11) + \"%s\"",commonValueToExpr(datecommonValue),timeValue);

			return commonValueToExpr(datecommonValue);
	}

	private String commonValueToExpr(String dateCommonValue){
		Map<String, String> map = getCommonValueMap();
		// An unknown or empty common key maps to an empty expression.
		return map.getOrDefault(dateCommonValue, "");

	}
	private Map<String,String> getCommonValueMap(){
		// The same table builds expressions in storeResult and recognises them in isCommonDate and
		// isCommonDateTime, so any entry added here round-trips in both directions.
		Map<String,String> map=new HashMap<>(8);
		map.put("today",EXPR_TODAY);
		map.put("yesterday",EXPR_YESTERDAY);
		map.put("thisSaturday",EXPR_THIS_SATURDAY);
		map.put("thisMonthFirstDay",EXPR_THIS_MONTH_FIRST_DAY);
		return map;
	}

	/**
	 * 判断日期常量是否匹配 判断表达式是否为yyyy-MM-dd HH:mm:ss格式
	 *
     */
	private boolean isConstantDate(String[] strings) {
		String expr=strings[0];
		String type=strings[1];

		// Empty bounds match no matcher, so the side keeps its "null" choice.
		if (StringUtils.isEmpty(expr)) return false;

		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(FORMAT);
		try {
			// A parse failure throws, and the catch below treats it as "not a constant". The
			// formatted text is discarded, and the original expression is what gets stored.
			simpleDateFormat.format(simpleDateFormat.parse(expr));
			getModel().setValue(type+"date",CONSTANT);
			getModel().setValue(type+"dateconst",expr);
			// The model and panel keys are built by concatenation, such as "start" +
			// "dateconstpanel". They must stay equal to the *_PANEL and field constants above.
			getView().setVisible(Boolean.TRUE,type+"dateconstpanel");
			return true;

		} catch (Exception e) {
			return false;
		}

	}
	/**
	 * 	判断普通日期是否匹配
	 *
     */
	private boolean isCommonDate(String[] strings){
		String expr=strings[0];
		String type = strings[1];
		if (StringUtils.isEmpty(expr)) return false;

		Map<String, String> commonValueMap = getCommonValueMap();
		for (Map.Entry<String,String> entry : commonValueMap.entrySet() ){
			String commonValue=entry.getKey();
			String commonValueExpr=entry.getValue();
			if (expr.equals(commonValueExpr)){
				getModel().setValue(type+"date",COMMON);
				getModel().setValue(type+"datecommon",commonValue);
				// A time of -1 makes secondToTime return "", so storing again reproduces the bare
				// expression that was matched here.
				getModel().setValue(type+"time",Integer.valueOf(-1));
				getView().setVisible(Boolean.TRUE,type+"datecommonpanel");
				return true;
			}
		}
		return false;


	}
	/**
	 *	判断普通日期时间是否匹配
	 *
	 */
	private boolean isCommonDateTime(String[] strings){
		String expr=strings[0];
		String type = strings[1];

		if (StringUtils.isEmpty(expr)) return false;
		Map<String, String> commonValueMap = getCommonValueMap();
		for (Map.Entry<String,String> entry : commonValueMap.entrySet() ){
			String commonValue=entry.getKey();
			String commonValueExpr=entry.getValue();
			// Example prefix for "today": left(now(), 11) + . The rest of the expression must then
			// be a quoted hh:mm:ss.
			String prefix=String.format("left(%s, 11) + ",commonValueExpr);
			int sec;
			// sec is assigned only when the prefix matches, and -1 from timeToSec rejects a
			// malformed time part.
			if (expr.startsWith(prefix) && (sec = timeToSec(expr.substring(prefix.length()))) > -1) {
				getModel().setValue(type+"date",COMMON);
				getModel().setValue(type+"datecommon",commonValue);
				getModel().setValue(type+"time",sec);
				getView().setVisible(Boolean.TRUE,type+"datecommonpanel");
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据表达式是否跑通来判断是否为公式
     */
	private boolean isFormula(String[] strings){
		String expr=strings[0];
		String type = strings[1];

		if (StringUtils.isEmpty(expr)) return false;
		try {
			// The formula runs with an empty variable map. A RunFormulaException means the
			// expression is not accepted as a formula.
			FormulaEngine.runFormula(expr,new HashMap<>());
			getModel().setValue(type+"date",FORMULA);
			getModel().setValue(type+"dateformula",expr);
			getView().setVisible(Boolean.TRUE,type+"dateformulapanel");
			return true;
		}catch (RunFormulaException exp){
			return false;
		}

	}

	/**
	 * 以秒为单位返回
	 * @return -1为失败
	 *
	 */
	private int timeToSec(String s){
		// The pattern includes the surrounding double quotes. Example: "\"01:02:05\"" matches, and
		// the result is 1*3600 + 2*60 + 5 = 3725.
		String regex = "\"\\d\\d:\\d\\d:\\d\\d\"";
		boolean matches = Pattern.matches(regex, s);
		if (!matches){return -1;}
		// substring(1, 9) drops the quotes, leaving the eight characters hh:mm:ss.
		String[] numbers=s.substring(1, 9).split(":");
		return Integer.parseInt(numbers[0])*3600+Integer.parseInt(numbers[1])*60+Integer.parseInt(numbers[2]);
	}

	/**
	 * storeResult must run before check, because check and the parameters below read the
	 * expression fields it writes.
	 */
	@Override
	protected void returnData()
    {
    	//存储结果
    	storeResult();
        //检查开始和结束日期是否匹配
        if(!check()) {
	        // Returning without closing keeps the window open so the user can correct the input
	        // shown in the notification.
	        return;
        }
        //将返回的开始、结束日期打包，以供父窗口更新数据模型
		List<Map<String, Object>> paras = new ArrayList<>();
		Map<String, Object> minDatePara = new HashMap<>();
        // itemId and metaType are copied from this form's own custom parameters into every entry,
        // so the parent can route each update to the right item.
        minDatePara.put(ITEM_ID,getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        minDatePara.put(META_TYPE,getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        minDatePara.put(PROPERTY_NAME, MIN_DATE);
        minDatePara.put(VALUE, getModel().getValue(EXPR_STARTDATE));
        paras.add(minDatePara);
        Map<String, Object> maxDatePara = new HashMap<>();
        maxDatePara.put(ITEM_ID,getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        maxDatePara.put(META_TYPE,getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        maxDatePara.put(PROPERTY_NAME, MAX_DATE);
        maxDatePara.put(VALUE, getModel().getValue(EXPR_ENDDATE));
        paras.add(maxDatePara);
		Map<String, Object> selectableRange = new HashMap<>();
		StringBuilder aliasBuilder = new StringBuilder();
		// The alias is built when either bound is set. Example: start "now()" with an empty end
		// gives "[ now() ,  ] ", and with both empty the alias is "".
		if (StringUtils.isNotBlank(getModel().getValue(EXPR_STARTDATE)) || StringUtils.isNotBlank(getModel().getValue(EXPR_ENDDATE))) {
			aliasBuilder
					.append("[ ")
					.append(getModel().getValue(EXPR_STARTDATE))
					.append(" , ")
					.append(getModel().getValue(EXPR_ENDDATE))
					.append(" ] ");
		}
		selectableRange.put(ITEM_ID,getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
		selectableRange.put(META_TYPE,getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        selectableRange.put(PROPERTY_NAME, "SelectableRange");
        selectableRange.put(VALUE, aliasBuilder.toString());
		selectableRange.put("alias",aliasBuilder.toString());
		paras.add(selectableRange);

        getView().returnDataToParent(paras);
        getView().close();
    }

	/**
	 * 检查日期是否合法、是否起始日期早于结束日期
	 *
	 * @return 合法且起始早于结束返回true，其他返回false
     */

	private boolean check() {
		Object startDateObj = getModel().getValue(START_DATE);
		// A common choice with no common date selected would have produced an empty expression in
		// storeResult, so it is rejected here with a specific message.
		if (COMMON.equals(startDateObj)) {
			String startDateCommon = (String) getModel().getValue(START_DATE+COMMON);
			if (StringUtils.isBlank(startDateCommon)) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择：常用日期（开始）",
								"SelectableRangeEditPlugin_3",BOS_DESIGNER_PLUGIN));
				return false;
			}
		}
		Object endDateObj = getModel().getValue(END_DATE);
		if (COMMON.equals(endDateObj)) {
			String endDateCommon = (String) getModel().getValue(END_DATE+COMMON);
			if (StringUtils.isBlank(endDateCommon)) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择：常用日期（结束）",
								"SelectableRangeEditPlugin_4",BOS_DESIGNER_PLUGIN));
				return false;
			}
		}

		// eval gives "" for a blank expression, a date-time string for a valid one, and null after
		// it has already shown an error.
		Object startDate = eval(getModel().getValue(EXPR_STARTDATE).toString());
		Object endDate = eval(getModel().getValue(EXPR_ENDDATE).toString());
		// No extra message is needed here because eval has already reported the invalid formula.
		if (startDate == null || endDate == null) {
			return false;
		}
		// A blank side is an open bound, so there is nothing to compare.
		if (StringUtils.isBlank(startDate) || StringUtils.isBlank(endDate)) {
			return true;
		}
		// In the fixed-width layout "yyyy-MM-dd HH:mm:ss", string order matches time order. For
		// example, "...-05 10:00:00" sorts after "...-04 23:59:59".
		if (startDate.toString().compareTo(endDate.toString()) > 0) {
			getView().showErrorNotification(
					ResManager.loadKDString("开始日期应早于截止日期",
							"SelectableRangeEditPlugin_1",BOS_DESIGNER_PLUGIN));
			return false;
		}
		return true;
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		// The action id is the button key passed to CloseCallBack in click, and it is also the
		// model field that receives the formula.
		if (START_DATE_FORMULA.equals(actionId) || END_DATE_FORMULA.equals(actionId)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
			// The returned map is checked for null before reading; if it is null, the field is not
			// touched.
			if (map != null) {
				getModel().setValue(actionId, map.get("expr"));
			}
		}
	
	}
	@Override
	public void click(EventObject e) {
		super.click(e);
		Control control = (Control) e.getSource();
		String key = control.getKey();
		// Only the two formula buttons open the editor, and the clicked key decides which side's
		// formula is edited.
		if (key.equals(END_DATE_FORMULA) || key.equals(START_DATE_FORMULA)) {
			    FormShowParameter para = new FormShowParameter();

	            para.setFormId("ide_dateformulasettings");

	            para.getOpenStyle().setShowType(ShowType.Modal);

	            para.setCloseCallBack(new CloseCallBack(this, key));

	            // The field's current expression is handed to the editor as its "expr" parameter.
	            para.setCustomParam("expr", getModel().getValue(key));

	            getView().showForm(para);
	    }
	}
	/**
	 * A blank expression returns "". A FORMAT date-time string returns normalised through parse
	 * and format. Anything else is run as a formula, and its result must parse as FORMAT,
	 * otherwise a notification is shown and null is returned.
	 */
	private Object eval(String exprString){
		if(StringUtils.isBlank(exprString))
			return "";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);
		try {
			return simpleDateFormat.format(simpleDateFormat.parse(exprString));
		} catch (ParseException e) {
			log.info(e.getMessage());
			Object result = null;
			try {
				result = FormulaEngine.runFormula(exprString, new HashMap<>());
			} catch (Exception e1) {
				result = null;
			}
			if (result == null) {
				getView().showErrorNotification(
						String.format(ResManager.loadKDString("公式无效：%s",
								"SelectableRangeEditPlugin_2",BOS_DESIGNER_PLUGIN),exprString));
			}
			try {
				simpleDateFormat.parse(String.valueOf(result));
			} catch (Exception e1) {
				result = null;
				getView().showErrorNotification(
						String.format(ResManager.loadKDString("公式无效：%s",
								"SelectableRangeEditPlugin_2",BOS_DESIGNER_PLUGIN),exprString));
			}
			return result;
		}
	}
	@Override
	public void registerListener(EventObject e) {
		// These two keys are the only controls registered, so click receives events from the
		// formula buttons.
		addClickListeners(new String[]{END_DATE_FORMULA,START_DATE_FORMULA});
	}
	 
}
