/*
 * List data provider that puts in-memory rows from a supplier in front of the database rows and
 * pages across both. The supplier is set through initDataList. On first need it is called once
 * with the isFilter predicate, the entity type and the order-by expression, and its list is cached
 * on the instance. getData takes a page from the cached list first, then fills any shortfall from
 * the database. The count methods add the cached list size to the database counts. The filter code
 * turns each QFilter of the current query builder into in-memory comparisons.
 */
package kd.bos.newdevportal.domaindefine;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;

/**
 * 关于数据：
 * xml资源中的数据 + 数据库中的数据
 *
 *  • 先取xml资源中的数据，不足一页时再从数据库中补足本页剩余数量。
 *  • 本页没有xml数据时，数据库的起始位置为 start - xml数据数量；否则从数据库第0条开始取。
 * 
 * 注意要去除不满足过滤条件的xml的数据
 */
public class XmlDataProvider extends ListDataProvider {

	private static final Log log = LogFactory.getLog(XmlDataProvider.class);

	/** 正序号字段 fseq */
	private static final String FSEQ = "fseq";

	/** dataSupplier 提供数据的方法 */
	private OutDataSupplier<Predicate<DynamicObject>, DynamicObjectType, String, List<DynamicObject>> dataSupplier;

	/** 缓存的数组 */
	private List<DynamicObject> cacheDataList = null;

	/** 是否标记所有行记录 */
	private boolean isSelectedAllRows;

	/** 是否默认排序 */
	private boolean defaultOrder = true;

	public void initDataList(OutDataSupplier<Predicate<DynamicObject>, DynamicObjectType, String, List<DynamicObject>> dataSupplier) {
		this.dataSupplier = dataSupplier;
	}

	@Override
	public void setDefaultOrder(boolean defaultOrder) {
		super.setDefaultOrder(defaultOrder);
		this.defaultOrder = defaultOrder;
	}

	@Override
	protected void setSelectedAllRows(boolean isSelectedAllRows) {
		super.setSelectedAllRows(isSelectedAllRows);
		this.isSelectedAllRows = isSelectedAllRows;
	}

	/** 重写getData方法，封装xml中的数据 */
	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// When all rows are selected and only primary keys are needed, the list and key fields are
		// narrowed to the primary key fields before the query builder is created.
		if(isSelectedAllRows && isOnlyPK4SelectedAllRows()){
			setListFields(getPKFields());
			setKeyFields(getPKFields());
		}
		QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false,
				isSelectedAllRows, defaultOrder);
		thisQueryBuilder.setSelectedAllRows(isSelectedAllRows);
		// The query builder must be set before getOutData. The first getDataList call builds the
		// cache through isFilter, which reads this builder's filters.
		setQueryBuilder(thisQueryBuilder);
		// 1. 取处理过滤,排序的xml资源数据
		DynamicObjectCollection rows = getOutData(start, limit);
		// Example with 25 cached rows and limit 10. For start 20, the cached list gives rows 20–24
		// (5 rows), start becomes 0, and the database gives 5 rows from 0. For start 30, the
		// cached list gives none, start becomes 30−25=5, and the database gives 10 rows from 5.
		if (rows.size() < limit) {
			// 从数据库取数据
			if (rows.isEmpty()) {
				List<DynamicObject> dataList = getDataList();
				start -= dataList.size();
			} else {
				start = 0;
			}
			// 取本页的剩余数量
			DynamicObjectCollection dbRows = super.getData(start, limit - rows.size());
			rows.addAll(dbRows);
		}
		// 设置正序号字段
		int seq = start;
		for (DynamicObject row : rows) {
			row.set(FSEQ, seq++);
		}
		getQueryResult().setCollection(rows);
		return rows;
	}

	/**
	 * 根据缓存的数据列表，过滤排序字段 取出单页的数据集合
	 */
	private DynamicObjectCollection getOutData(int start, int limit) {
		// 1.初始化返回结果集
		DynamicObjectCollection rows = new DynamicObjectCollection(getQueryBuilder().getReturnEntityType(), null);
		// Copies only the properties present in both the page's return type and the source row's
		// type. Other return fields stay at their defaults.
		List<DynamicObject> dataList = getDataList();
		for (int i = start; i < start + limit && i < dataList.size(); i++) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			// 只需要取出指定的属性字段
			for (IDataEntityProperty property : rows.getDynamicObjectType().getProperties()) {
				if (dataList.get(i).getDynamicObjectType().getProperties().get(property.getName()) != null) {
					property.setValue(row, dataList.get(i).get(property.getName()));
				}
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * 获取缓存的数据列表
	 */
	private List<DynamicObject> getDataList() {
		if (cacheDataList == null) {
			cacheDataList = dataSupplier.apply(this::isFilter, getEntityType(), getOrderByExpr());
		}
		return cacheDataList;
	}

	/**
	 * 是否超出本系统 最大显示 条目
	 */
	public boolean isExceedMaxCount() {
		// True when the combined count (cached rows plus database rows) exceeds the maximum number
		// of rows the list may return.
		return getMaxCount() > getMaxReturnData();
	}

	@Override
	public int getBillDataCount() {
		List<DynamicObject> dataList = getDataList();
		return dataList.size() + super.getBillDataCount();
	}

	@Override
	public int getMaxCount() {
		List<DynamicObject> dataList = getDataList();
		return dataList.size() + super.getMaxCount();
	}

	@Override
	public int getRealCount() {
		List<DynamicObject> dataList = getDataList();
		return dataList.size() + super.getRealCount();
	}

	/** 是否满足过滤条件 */
	private boolean isFilter(DynamicObject data) {
		log.info(String.format("XmlDataProvider filters: %s", Arrays.asList(getQueryBuilder().getFilters())));
		for (QFilter qFilter : getQueryBuilder().getFilters()) {
			boolean value = isOneFilter(data, qFilter);
			if (!value) {
				return false;
			}
		}
		return true;
	}

	/** 单个过滤条件 */
	private boolean isOneFilter(DynamicObject data, QFilter qFilter) {
		String qFilterProperty = qFilter.getProperty();
		// Property "1" is handled as a constant condition. Any other property missing from the
		// row's type fails the row for every operator.
		if (!StringUtils.equals("1", qFilterProperty)) {
			IDataEntityProperty property = data.getDataEntityType().getProperties().get(qFilter.getProperty());
			if (property == null) {
				return false;
			}
		}
		switch (qFilter.getCP().toLowerCase()) {
			case "ftlike":
				return isFTLikeFilter(data, qFilter);
			case "=":
				if (StringUtils.equals("1", qFilterProperty))
				{
					// A "1" property with "=" always passes. With "!=" or "<>", shown below, it
					// always fails.
					return true;
				}else if (qFilter.getValue().equals(QEmptyValue.value))
				{
					return data.get(qFilter.getProperty()) == null || data.get(qFilter.getProperty()).equals("");
				}
				else
				{
					return isEqual(data.get(qFilter.getProperty()), qFilter.getValue());
				}
			case "!=":
			case "<>":
				if (StringUtils.equals("1", qFilterProperty))
				{
					return false;
				}else if (qFilter.getValue().equals(QEmptyValue.value))
				{
					return data.get(qFilter.getProperty()) != null && !data.get(qFilter.getProperty()).equals("");
				}
				else
				{
					return !isEqual(data.get(qFilter.getProperty()), qFilter.getValue());
				}
			case "is not null":
				return !StringUtils.isBlank(data.get(qFilter.getProperty()));
			case "in": {
				List<?> value = (List<?>) qFilter.getValue();
				return inCompare(data.get(qFilter.getProperty()), value, false);
			}
			case "not in": {
				List<?> value = (List<?>) qFilter.getValue();
				return inCompare(data.get(qFilter.getProperty()), value, true);
			}
			case "like":
				return likeCompare(data.get(qFilter.getProperty()), (String) qFilter.getValue(), false);
			case "not like":
				return likeCompare(data.get(qFilter.getProperty()), (String) qFilter.getValue(), true);
		}
		// Any operator not listed above throws a parameter error instead of skipping the filter.
		throw new KDException(BosErrorCode.paramError,
				ResManager.loadKDString("%s不支持比较符号。", "XmlDataProvider_0", "bos-devportal-new-plugin", qFilter.getCP()));

	}

	/**
	 * Expects "names#values": comma-separated field names, then values split on the backspace
	 * character. Any other shape passes the row. The row passes if any field contains any value,
	 * ignoring case.
	 */
	private boolean isFTLikeFilter(DynamicObject data, QFilter qFilter) {
		String filterValue = (String) qFilter.getValue();
		String[] nameValues = filterValue.split("#");
		if (nameValues.length != 2) {
			return true;
		}
		String[] names = nameValues[0].split(",");
		String[] values = nameValues[1].split("\b");
		boolean isOk = false;
		for (String name : names) {
			for (String value : values) {
				if (contains(data.get(name), value)) {
					isOk = true;
					break;
				}
			}
			if (isOk) {
				return isOk;
			}
		}
		return isOk;
	}

	/** 包含 */
	private boolean contains(Object data, Object value) {
		if (data instanceof Boolean) {
			return (((Boolean) data) ? "1" : "0").contains(value.toString());
		}
		if (data == null) {
			return false;
		}
		return data.toString().toLowerCase().contains(value.toString().toLowerCase());
	}

	/** 等于 */
	private boolean isEqual(Object data, Object value) {
		// Booleans match "1"/"0". Locale strings are compared by their current-locale value.
		// Anything else uses Objects.equals.
		if (data instanceof Boolean) {
			return (((Boolean) data) ? "1" : "0").equals(value.toString());
		}
		if (data instanceof ILocaleString) {
			return ((ILocaleString) data).getLocaleValue().equals(value);
		}
		return Objects.equals(data, value);
	}

	/** 开始于 */
	private boolean startsWith(Object data, Object value) {
		if (data instanceof Boolean) {
			return (((Boolean) data) ? "1" : "0").equals(value.toString());
		}
		return data.toString().startsWith(value.toString());
	}

	/** 结束于 */
	private boolean endsWith(Object data, Object value) {
		if (data instanceof Boolean) {
			return (((Boolean) data) ? "1" : "0").equals(value.toString());
		}
		return data.toString().endsWith(value.toString());
	}

	/** 比较两者的包含关系 */
	private boolean inCompare(Object data, List<?> value, boolean reverse) {
		if (data == null) {
			return false;
		}
		boolean result = false;
		for (Object o : value) {
			if (contains(data, o)) {
				result = true;
				break;
			}
		}
		return !reverse == result;
	}

	/** 比较两者的相似关系 */
	private boolean likeCompare(Object data, String value, boolean reverse) {
		if (data == null) {
			return false;
		}
		boolean left = false;
		// 是否有%
		if (value.startsWith("%")) {
			left = true;
			value = value.substring(1);
		}

		// 是否有%
		boolean right = false;
		if (value.endsWith("%")) {
			right = true;
			value = value.substring(0, (value.length() - 1));
		}

		boolean result;
		if (left && right) {
			result = contains(data, value);
		} else if (right) {
			result = startsWith(data, value);
		} else {
			result = endsWith(data, value);
		}
		return !reverse == result;
	}
}
