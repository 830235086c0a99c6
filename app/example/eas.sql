-- a made-up EAS system: data center DC1 (8.6), budget scheme S01 of type 68
create table T_SYS_DATACENTER (fid varchar(44) primary key, ftype varchar(20), fmajor int, fminor int);
insert into T_SYS_DATACENTER values ('dc1', 'APP', 8, 6);
create table T_ORG_TREE (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fstartdate timestamp);
insert into T_ORG_TREE values ('tree1', 'CS1', 'Group scope', '集团合并范围', '集團合併範圍', '2024-01-01 00:00:00');
create table T_ORG_STRUCTURE (fid varchar(44) primary key, ftreeid varchar(44), funitid varchar(44), fparentid varchar(44), fisleaf int);
insert into T_ORG_STRUCTURE values ('s1', 'tree1', 'bu1', null, 0), ('s2', 'tree1', 'bu2', 's1', 1), ('s3', 'tree1', 'bu3', 's1', 1);
create table T_ORG_BASEUNIT (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80));
insert into T_ORG_BASEUNIT values ('bu1', 'G01', 'Group', '集团', '集團'), ('bu2', 'C01', 'East', '华东公司', '華東公司'), ('bu3', 'C02', 'West', '华西公司', '華西公司');
create table T_ORG_COSTCENTER (fid varchar(44) primary key, fnumber varchar(80));
create table T_BD_CURRENCY (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), fsimplename varchar(80));
insert into T_BD_CURRENCY values ('cny', 'CNY', 'Yuan', '人民币', '人民幣', null, null, null, 'CNY');
create table T_MBG_BgSchemeType (fid varchar(44) primary key, fschemetype int);
insert into T_MBG_BgSchemeType values ('st1', 68);
create table T_MBG_BGSCHEME (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), fcreatetime timestamp, flastupdatetime timestamp, fdatefrom timestamp, fdateto timestamp, frefcube varchar(80), fbgschemetypeid varchar(44));
insert into T_MBG_BGSCHEME values ('sch1', 'S01', 'Plan 2024', '2024预算', '2024預算', null, null, null, '2024-01-01 00:00:00', '2024-01-01 00:00:00', '2024-01-01 00:00:00', '2024-12-31 00:00:00', 'T_MBG_BGDATA1', 'st1');
create table T_MBG_MBGDIM (fid varchar(44) primary key, fnumber varchar(80), fsrcnumber varchar(80), freffield varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200));
insert into T_MBG_MBGDIM values ('dim1', 'Product', 'PRD', 'f5', 'Product', '产品', '產品', null, null, null),
  ('dimc', 'BG_Consolidation', 'CSL', 'f9', 'Consolidation', '合并', '合併', null, null, null);
create table T_MBG_MBGVIEW (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fstandby int);
insert into T_MBG_MBGVIEW values ('pv1', 'PV1', 'Products', '产品视图', '產品視圖', 0);
create table T_MBG_BGDIMSETTINGS (fid varchar(44) primary key, fbgschemeid varchar(44), fdimnumber varchar(80));
insert into T_MBG_BGDIMSETTINGS values ('ds1', 'sch1', 'BG_Organization'), ('ds2', 'sch1', 'BG_Account'), ('ds3', 'sch1', 'BG_Period'), ('ds4', 'sch1', 'BG_Scenario'),
  ('ds5', 'sch1', 'BG_Version'), ('ds6', 'sch1', 'BG_Currency'), ('ds7', 'sch1', 'BG_Element'), ('ds8', 'sch1', 'Product');
create table T_MBG_BGDIMSETTINGSMEMBER (fid varchar(44) primary key, fbgdimsettingsid varchar(44), fmemberid varchar(44), ftype int);
insert into T_MBG_BGDIMSETTINGSMEMBER values ('dm1', 'ds1', 'ov1', 2), ('dm2', 'ds2', 'av1', 1), ('dm3', 'ds3', 'pt1', 1), ('dm4', 'ds4', 'sc0', 1), ('dm8', 'ds4', 'sc2', 1),
  ('dm5', 'ds5', 've1', 1), ('dm6', 'ds6', 'cny', 1), ('dm7', 'ds7', 'el1', 1), ('dm9', 'ds8', 'pv1', 1), ('dm10', 'ds1', 'tree1', 3), ('dm11', 'ds3', 'pt2', 1);
create table T_MBG_BGORGVIEW (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80));
insert into T_MBG_BGORGVIEW values ('ov1', 'OV1', 'Budget orgs', '编制组织', '編制組織');
create table T_MBG_BGORGUNIT (fid varchar(44) primary key, fviewid varchar(44), fnumber varchar(80), flongnumber varchar(200), fpolalgorithm int, fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fisousealup int, fparentid varchar(44), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), fsimplename varchar(80), forgunitid varchar(44), fisvirtual int);
insert into T_MBG_BGORGUNIT values ('o1', 'ov1', 'G01', 'G01', 1, 'Group', '集团', '集團', 0, null, null, null, null, 'G01', 'bu1', 0),
  ('o2', 'ov1', 'C01', 'G01!C01', 1, 'East', '华东公司', '華東公司', 0, 'o1', null, null, null, 'C01', 'bu2', 0),
  ('o3', 'ov1', 'C02', 'G01!C02', 1, 'West', '华西公司', '華西公司', 0, 'o1', null, null, null, 'C02', 'bu3', 0);
create table T_MBG_BGACCOUNTVIEW (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80));
insert into T_MBG_BGACCOUNTVIEW values ('av1', 'AV1', 'Accounts', '预算科目', '預算科目');
create table T_MBG_BGACCOUNT (fid varchar(44) primary key, fbgaccountviewid varchar(44), fnumber varchar(80), flongnumber varchar(200), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fpolalgorithm int, fbgdecreditalgorithm int, fisenabled int, fdisableddate timestamp, fparentid varchar(44), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), fsimplename varchar(80));
insert into T_MBG_BGACCOUNT values ('a1', 'av1', '6001', '6001', 'Revenue', '收入', '收入', 1, 1, 1, null, null, null, null, null, '6001'),
  ('a2', 'av1', '6001.01', '6001!6001.01', 'Sales', '销售收入', '銷售收入', 1, 1, 1, null, 'a1', null, null, null, '6001.01');
create table T_MBG_MBGMEMBER (fid varchar(44) primary key, fviewid varchar(44), fissystemdefault int, fisleaf int, fnumber varchar(80), fparentid varchar(44), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fsimplename varchar(80), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), faggregation int, fisenabled int, fdisableddate timestamp);
insert into T_MBG_MBGMEMBER values ('pm0', 'pv1', 1, 0, 'Product', null, 'Product', '产品', '產品', 'Product', null, null, null, 1, 1, null),
  ('pmn', 'pv1', 1, 1, 'ProductNone', 'pm0', 'None', '不区分产品', '不區分產品', 'None', null, null, null, 1, 1, null),
  ('pm1', 'pv1', 0, 1, 'P01', 'pm0', 'Tea', '茶叶', '茶葉', 'P01', null, null, null, 1, 1, null),
  ('pm2', 'pv1', 0, 1, 'P02', 'pm0', 'Silk', '丝绸', '絲綢', 'P02', null, null, null, 1, 1, null);
create table T_MBG_BgPeriodType (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fiscalyear int, fstartyear int, fendyear int, fstartmonth int, fyear int, fhalfyear int, fquarter int, fmonth int, ftenday int, fyearweek int, fmothweek int, fday int, fselfdefined int);
insert into T_MBG_BgPeriodType values ('pt1', 'MONT', 'Month', '月', '月', 0, 2024, 2024, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0),
  ('pt2', 'QUAR', 'Quarter', '季', '季', 0, 2024, 2024, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0);
create table T_MBG_BgPeriodDisp (fid varchar(44) primary key, ftypeid varchar(44), fnumber varchar(80), flongnumber varchar(200), fparentid varchar(44), fperiodtype int, fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fsimplename varchar(80), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200));
insert into T_MBG_BgPeriodDisp values ('p0', 'pt1', 'X.Y2024', 'X.Y2024', null, 1, '2024', '2024年', '2024年', '2024', null, null, null),
  ('p2', 'pt1', 'X.Y2024.M01', 'X.Y2024!X.Y2024.M01', 'p0', 4, 'Jan', '1月', '1月', 'M01', null, null, null),
  ('p3', 'pt1', 'X.Y2024.M02', 'X.Y2024!X.Y2024.M02', 'p0', 4, 'Feb', '2月', '2月', 'M02', null, null, null),
  ('q0', 'pt2', 'X.Y2024', 'X.Y2024', null, 1, '2024', '2024年', '2024年', '2024', null, null, null),
  ('q1', 'pt2', 'X.Y2024.Q1', 'X.Y2024!X.Y2024.Q1', 'q0', 3, 'Q1', '一季度', '一季度', 'Q1', null, null, null);
create table T_MBG_BgPeriod (fid varchar(44) primary key, fnumber varchar(80), fperiodtype int, fisleaf int);
insert into T_MBG_BgPeriod values ('bp0', 'X.Y2024', 1, 0), ('bp1', 'X.Y2024.Q1', 3, 0), ('bp2', 'X.Y2024.M01', 4, 1), ('bp3', 'X.Y2024.M02', 4, 1), ('bq1', 'X.Y2024.Q1', 3, 1);
create table T_MBG_BGELEMENT (fid varchar(44) primary key, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fparentid varchar(44), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), fsimplename varchar(80), fdatatype int);
insert into T_MBG_BGELEMENT values ('el1', '01', 'Amount', '金额', '金額', null, null, null, null, '01', 0);
create table T_MBG_BGVERSION (fid varchar(44) primary key, fversionid varchar(44), fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fparentid varchar(44), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), fsimplename varchar(80));
insert into T_MBG_BGVERSION values ('ve1', 've1', 'V1', 'First', '初版', '初版', null, null, null, null, 'V1');
create table T_MBG_BGSCENARIO (fid varchar(44) primary key, fscenarioid varchar(44), ftype int, fnumber varchar(80), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fparentid varchar(44), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200), fsimplename varchar(80));
insert into T_MBG_BGSCENARIO values ('sc0', '0', 0, 'BgData', 'Budget', '预算数', '預算數', null, null, null, null, 'BgData'),
  ('sc2', 'sc2', 0, 'Plan', 'Plan', '计划数', '計劃數', null, null, null, null, 'Plan');
create table T_MBG_BGPROPERTYSORT (fid varchar(44) primary key, fmbgdimid varchar(44), fnumber varchar(80), fsourcetype varchar(44), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200));
create table T_MBG_BGPROPERTY (fid varchar(44) primary key, fbgpropertysortid varchar(44), fnumber varchar(80), flongnumber varchar(200), fname_l1 varchar(80), fname_l2 varchar(80), fname_l3 varchar(80), fdescription_l1 varchar(200), fdescription_l2 varchar(200), fdescription_l3 varchar(200));
insert into T_MBG_BGPROPERTYSORT values ('ps1', 'dim1', 'Origin', 'D177852B', 'Origin', '产地', '產地', null, null, null);
insert into T_MBG_BGPROPERTY values ('pp1', 'ps1', 'CN', 'CN', 'China', '中国', '中國', null, null, null), ('pp2', 'ps1', 'FR', 'FR', 'France', '法国', '法國', null, null, null);
create table T_MBG_PROPERTYREFSOURCE (fid varchar(44) primary key, fpropertyid varchar(44), fsourceid varchar(44));
insert into T_MBG_PROPERTYREFSOURCE values ('pr1', 'pp1', 'pm1'), ('pr2', 'pp2', 'pm2');
-- the scheme's data: cells of its cube
create table T_MBG_BGDATA1 (fid varchar(44) primary key, fvalue decimal(28,10), fstate int, forgunitid varchar(44), f2 varchar(80), fbgperiodid varchar(44), fcurrencyid varchar(44), fbgelementid varchar(44), fscenario varchar(44), fversion varchar(44), f5 varchar(80));
insert into T_MBG_BGDATA1 values ('c3', 50, 0, 'bu2', 'BG_Account:a2', 'bq1', 'cny', 'el1', '0', 've1', 'Product:pm2'),
  ('c1', 1200, 0, 'bu2', 'BG_Account:a2', 'bp2', 'cny', 'el1', '0', 've1', 'Product:pm1'),
  ('c2', 800, 0, 'bu3', 'BG_Account:a2', 'bp3', 'cny', 'el1', 'sc2', 've1', 'Product:pm2');
-- the offsets of the scheme's consolidation scope (its structure's members, offset types CSL-05, CSL-06)
create table T_MBG_BGCFSDATA1 (fid varchar(44) primary key, fvalue decimal(28,10), fstate int, forgunitid varchar(44), f2 varchar(80), fbgperiodid varchar(44), fcurrencyid varchar(44), fbgelementid varchar(44), fscenario varchar(44), fversion varchar(44), f5 varchar(80), f9 varchar(80), funionid varchar(44));
insert into T_MBG_BGCFSDATA1 values ('x1', 300, 0, 'bu3', 'BG_Account:a2', 'bp2', 'cny', 'el1', '0', 've1', 'Product:pm1', 'Csl:CSL-05', 'tree1');
-- scheme S02: its budget org view has a member whose parent is missing
insert into T_MBG_BGSCHEME values ('sch2', 'S02', 'Plan 2025', '2025预算', '2025預算', null, null, null, '2025-01-01 00:00:00', '2025-01-01 00:00:00', '2025-01-01 00:00:00', '2025-12-31 00:00:00', 'T_MBG_BGDATA2', 'st1');
insert into T_MBG_BGDIMSETTINGS values ('ds21', 'sch2', 'BG_Organization'), ('ds22', 'sch2', 'BG_Account'), ('ds23', 'sch2', 'BG_Period'), ('ds24', 'sch2', 'BG_Scenario'),
  ('ds25', 'sch2', 'BG_Version'), ('ds26', 'sch2', 'BG_Currency'), ('ds27', 'sch2', 'BG_Element');
insert into T_MBG_BGDIMSETTINGSMEMBER values ('dm21', 'ds21', 'ov2', 2), ('dm22', 'ds22', 'av1', 1), ('dm23', 'ds23', 'pt1', 1), ('dm24', 'ds24', 'sc0', 1),
  ('dm25', 'ds25', 've1', 1), ('dm26', 'ds26', 'cny', 1), ('dm27', 'ds27', 'el1', 1);
insert into T_MBG_BGORGVIEW values ('ov2', 'OV2', 'Budget orgs 2025', '2025编制组织', '2025編制組織');
insert into T_MBG_BGORGUNIT values ('o21', 'ov2', 'H01', 'H01', 1, 'Holding', '控股', '控股', 0, null, null, null, null, 'H01', 'bu21', 0),
  ('o22', 'ov2', 'H09', 'HX!H09', 1, 'North', '华北公司', '華北公司', 0, 'oX', null, null, null, 'H09', 'bu22', 0);
