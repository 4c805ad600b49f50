<?xml version="1.0" encoding="UTF-8"?>
<AppMetadata><Id>apq</Id><Number>kdqm_qm</Number><Name>质量管理</Name><Items><AppMenuElement><Id>mq1</Id><ParentId>apq</ParentId><Number>qm_report</Number><Name>质检报表</Name></AppMenuElement><AppMenuElement><Id>mq3</Id><ParentId>mq1</ParentId><Number>qm_daily</Number><Name>质检日报</Name></AppMenuElement></Items></AppMetadata>
