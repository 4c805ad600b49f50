/*
 * Shows the detail of one database table. When the form's data is created, it finds the entities
 * that reference the table through the metadata dictionary tables and lists each one with its
 * business app in the "refentity" grid. It then reads the runtime metadata of the first of those
 * entities and lists the columns of the matching entity table in the "tabledic" grid. The
 * toolbar's "export" item writes the "tabledic" grid to an xlsx workbook. A hyperlink click on a
 * "refentity" row opens that entity in the entity designer.
 */
package kd.bos.newdevportal.entity.designer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DataTableDetailPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
	private static final String BOS_DEVPORTAL_NEW_PLUGIN = "bos-devportal-new-plugin";

	@Override
	public void afterCreateNewData(EventObject e) {
		// The table name comes from the "tablename" custom parameter set by whoever opened this
		// form.
		String tableName = (String) this.getView().getFormShowParameter().getCustomParam("tablename");
		if (tableName == null) {
			tableName = "t_test2223333";		
		}
		String sql = "select t1.fmainentityid from t_meta_tableref t1 inner join t_meta_tabledict t2 on t1.fid = t2.fid  where t2.ftablename = ? ";

		final SqlBuilder sb = new SqlBuilder();
		sb.append(sql, new SqlParameter[] { new SqlParameter(":ftablename", 12, tableName) });
		// Collects the main entity id of every reference row for the table; duplicate ids are kept
		// here.
		final List<Object> entityList = (List<Object>) DB.query(DBRoute.meta, sb, rs -> {
			final List<Object> result = new ArrayList<Object>(10);
			while (rs.next()) {
				result.add(rs.getString("fmainentityid"));
			}
			return result;
		});
		// The caption is set before the empty check, so it shows even when nothing references the
		// table; the export also uses it as its file name.
		this.getModel().setValue("caption",
				String.format(ResManager.loadKDString("数据表名：%s", "DataTableDetailPlugin_0",
						"bos-devportal-new-plugin"), tableName));
		// With no referencing entity, both grids are left exactly as the form created them.
		if (entityList.isEmpty()) {
			return;
		}
		this.getModel().deleteEntryData("refentity");
		final SqlBuilder metaBuild = new SqlBuilder();
		metaBuild.append("select fid, fbizappid from t_meta_entitydesign where ");
		// Ids with no row in t_meta_entitydesign are dropped, so the grid can have fewer rows than
		// entityList.
		metaBuild.appendIn("fid", entityList);
		// LinkedHashMap keeps the query's row order for the grid, and put collapses duplicate ids
		// into one row.
		final Map<String, String> mapping = (Map<String, String>) DB.query(DBRoute.meta, metaBuild, rs -> {
			final Map<String, String> result = new LinkedHashMap<String, String>(16);
			while (rs.next()) {
				result.put(rs.getString("fid"), rs.getString("fbizappid"));
			}
			return result;
		});
		if (mapping.isEmpty()) {
			return;
		}
		// Rows are created in one batch and then filled by index; with 3 entries, rows 0, 1 and 2
		// are filled in map order.
		this.getModel().batchCreateNewEntryRow("refentity", mapping.size());
		int i = 0;
		for (final Map.Entry<String, String> row : mapping.entrySet()) {
			this.getModel().setValue("entityid", row.getKey(), i);
			this.getModel().setValue("bizapp", row.getValue(), i);
			++i;
		}
		// Only the first entity in the map supplies the column list, even when several entities
		// reference the table.
		final EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta((String) mapping.keySet().iterator().next(),
				MetaCategory.Entity);
		List<EntityTableDictUtil.EntityTableData> infos = new ArrayList<EntityTableDictUtil.EntityTableData>();
		boolean found = false;
		// take the first entity table of the first referencing entity that matches the table name
		for (final Entity<?, ?> entity : meta.getEntitys()) {
			if (found) {
				break;
			}
			for (final EntityTableDictUtil.EntityTableData info : EntityTableDictUtil.getTableInfo(meta, entity, false)) {
				// The names are compared without regard to case, so "T_ABC" matches "t_abc".
				if (StringUtils.equalsIgnoreCase(info.tableName, tableName)) {
					infos.add(info);
					found = true;
					break;
				}
			}
		}
		// The column grid is cleared before the empty check, so no stale columns remain when no
		// table matched.
		this.getModel().deleteEntryData("tabledic");
		if (infos.isEmpty()) {
			return;
		}
		// Creates one grid row per column of the matched table.
		this.getModel().batchCreateNewEntryRow("tabledic", infos.get(0).cols.size());
		for (i = 0; i < infos.get(0).cols.size(); ++i) {
			final EntityTableDictUtil.ColumnDesc col = infos.get(0).cols.get(i);
			this.getModel().setValue("fielddes", col.des, i);
			this.getModel().setValue("fieldname", col.fieldName, i);
			this.getModel().setValue("fieldtype", col.typeName, i);
			this.getModel().setValue("ismustinput", col.mustInput, i);
			this.getModel().setValue("fieldlength", col.length, i);
			this.getModel().setValue("isprimarykey", col.isPrimary, i);
		}
	}

	@Override
	public void registerListener(final EventObject e) {
		// Toolbar item clicks reach itemClick, and hyperlink clicks in the "refentity" grid reach
		// hyperLinkClick.
		this.addItemClickListeners(new String[] { "toolbar" });
		final EntryGrid grid = (EntryGrid) this.getControl("refentity");
		grid.addHyperClickListener((HyperLinkClickListener) this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Only the "export" item is handled; an IOException becomes an error notification, while
		// other exceptions are not caught here.
		if ("export".equals(evt.getItemKey())) {
			try {
				doExport();
			} catch (IOException e) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("导出失败", "DataTableDetailPlugin_1", BOS_DEVPORTAL_NEW_PLUGIN));
			}
		}
	}

	private void doExport() throws IOException {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet("sheet1");
		// One style object, with thick borders and centred text, is shared by every styled cell.
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		XSSFRow firstRow = sheet.createRow(0);

		cellStyle.setBorderBottom(BorderStyle.THICK);
		cellStyle.setBorderLeft(BorderStyle.THICK);
		cellStyle.setBorderRight(BorderStyle.THICK);
		cellStyle.setBorderTop(BorderStyle.THICK);
		cellStyle.setAlignment(HorizontalAlignment.CENTER);

		firstRow.createCell(0).setCellValue(
				ResManager.loadKDString("实体字段名", "DataTableDetailPlugin_2", BOS_DEVPORTAL_NEW_PLUGIN));
		firstRow.createCell(1).setCellValue(ResManager.loadKDString("字段编码", "DataTableDetailPlugin_3", BOS_DEVPORTAL_NEW_PLUGIN));
		firstRow.createCell(2).setCellValue(ResManager.loadKDString("字段类型", "DataTableDetailPlugin_4", BOS_DEVPORTAL_NEW_PLUGIN));
		firstRow.createCell(3).setCellValue(ResManager.loadKDString("必填", "DataTableDetailPlugin_5", BOS_DEVPORTAL_NEW_PLUGIN));
		firstRow.createCell(4).setCellValue(ResManager.loadKDString("字段长度", "DataTableDetailPlugin_6", BOS_DEVPORTAL_NEW_PLUGIN));
		firstRow.createCell(5).setCellValue(ResManager.loadKDString("是否主键", "DataTableDetailPlugin_7", BOS_DEVPORTAL_NEW_PLUGIN));

		// apply the border style to the six columns of the header row
		int index = 0;
		Iterator<Cell> it = firstRow.cellIterator();
		// The `index++ < 6` test caps styling at six cells, which is exactly the number of header
		// cells created above.
		while (it.hasNext() && index++ < 6) {
			it.next().setCellStyle(cellStyle);
		}

		DynamicObjectCollection cols = this.getModel().getEntryEntity("tabledic");

		Iterator<DynamicObject> rowIterator = cols.iterator();

		// Data rows start at sheet row 1 under the header, so grid row n lands on sheet row n + 1.
		int i = 1;
		while (rowIterator.hasNext()) {
			DynamicObject obj = rowIterator.next();
			XSSFRow row = sheet.createRow(i);
			row.createCell(0).setCellValue(obj.getString("fielddes"));
			row.createCell(1).setCellValue(obj.getString("fieldname"));
			row.createCell(2).setCellValue(obj.getString("fieldtype"));
			// The two flags are written as boolean cells rather than as text.
			row.createCell(3).setCellValue(obj.getBoolean("ismustinput"));
			row.createCell(4).setCellValue(obj.getString("fieldlength"));
			row.createCell(5).setCellValue(obj.getBoolean("isprimarykey"));
			++i;
			// The counter is reset so that each data row gets its own six styled cells.
			index = 0;
			it = row.cellIterator();
			while (it.hasNext() && index++ < 6) {
				it.next().setCellStyle(cellStyle);
			}
		}

		// FilenameUtils.getName removes any path part of the caption before it becomes the temp
		// file's prefix.
		File temp = File
				.createTempFile(FilenameUtils.getName(this.getModel().getValue("caption").toString() + "-"), ".xlsx");
		String fileNamePrefix = this.getModel().getValue("caption").toString();
		// Hands the temp file, the workbook, the caption as the name prefix and this view to
		// DataExportUtil.
		DataExportUtil.fileOutputHandler(temp, workbook, fileNamePrefix, this.getView());
	}

	public void hyperLinkClick(HyperLinkClickEvent event) {
		int row = event.getRowIndex();
		this.getModel().getValue("refentity");
		// The entity id cell can hold either a DynamicObject, whose "id" is used, or a plain
		// value, whose string form is used.
		Object data = this.getModel().getValue("entityid", row);
		String entityId = "";
		if (data instanceof DynamicObject) {
			entityId = ((DynamicObject) data).getString("id");
		} else {
			entityId = data.toString();
		}
		FormShowParameter show = new FormShowParameter();
		show.setFormId("bos_devp_entitydesign");
		show.setCustomParam("entityId", entityId);
		// With a main view, the designer opens as a new tab in that view's "_submaintab_"
		// container.
		show.getOpenStyle().setShowType(ShowType.NewTabPage);
		show.getOpenStyle().setTargetKey("_submaintab_");
		if (this.getView().getMainView() != null) {
			this.getView().getMainView().showForm(show);
			// The form is shown through the main view, so that view's actions are sent to the
			// client explicitly.
			this.getView().sendFormAction(this.getView().getMainView());
		} else {
			// Without a main view, the designer opens in a new window with no target container.
			show.getOpenStyle().setShowType(ShowType.NewWindow);
			show.getOpenStyle().setTargetKey("");
			this.getView().showForm(show);
		}
	}
}
