/*
 * Parses a formula of the form name(arg1,...,arg7), checks each argument against base data, fills
 * in missing organisation, fiscal year, period and currency from the inherited params map, and
 * then fetches one value through subclass queries. Control runs excute → check → doCheckAndParse
 * (at most once per instance), then initCondition → getAccountItem → query → getResult. Subclasses
 * supply account and assist parsing, account lookup, the query itself and re-serialisation.
 * Failures are not thrown to callers of check or excute; their message is stored in the inherited
 * msg field, and a non-empty msg makes both methods stop early.
 */
package kd.epm.eb.ebBusiness.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.FetchTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.ebBusiness.util.IntergrationUtil;

public abstract class FormulaModel extends AbstractFormula{
	
	/**
	 * Keys read from the inherited params map when the formula leaves organisation, year, period
	 * or currency to be supplied at run time.
	 */
	public static final String ORGNUM = "orgNum";
	public static final String ORGID = "orgID";
	public static final String FY = "fyear";
	public static final String PERIOD = "period";
	public static final String CURRENCY = "currency";
	/**
	 * Used both to split the arguments in doCheckAndParse and to join them in arrangeFormula.
	 */
	public static final char SPLIT = ',';
	
    //自定义的条件
    protected String groupCondition = "";
	
	protected String formulaType;// 公式类型
	protected Long orgid;// 1
	private String orgNumber;
	private String orgName;
	
	/**
	 * Set from the formula's book type number, or from the book type whose accounttype is "1" when
	 * that argument is empty.
	 */
	private long bookTypeId;// 2
	private String bookTypeNumber;// 2
	private String bookTypeName;
	
	private String fetchType;// 4
	protected String fetchField;// 4
	
	/**
	 * Raw year argument. Values below 1000, including zero and negatives, are offsets that
	 * initCondition adds to the FY param to get fy.
	 */
	private int year;// 5
	private int fy;
	
	/**
	 * Raw period argument. Zero or negative values are offsets that initCondition adds to the
	 * PERIOD param to get periodAct.
	 */
	private int period;// 6
	private int periodAct;
	/**
	 * Id of the bd_period row matched by fy, periodAct and the book's period type in
	 * initCondition.
	 */
	private long periodId;
	/**
	 * Taken from the account book. A zero value is rejected only when the fetch type is NCYE.
	 */
	protected long startPeriodId; // 开始期间id
	
	private Long currencyId;// 7
	private String currencyNumber;// 7
	private String currencyName;// 7
	
	
	/**
	 * Filled only through its setter, and read only by arrangeFormula.
	 */
	private String accountAndAssvalStr;// 3  科目 + 辅助 拼接字符串
	
	protected Long accountId;// 3-1 科目id
	protected String accountNumber;// 3-1 科目编号
	protected String accountName;// 3-1 科目名
	protected List<String> asstNum = new ArrayList<String>(); //辅助条件
	protected List<String> asstVal = new ArrayList<String>(); //辅助条件

	/**
	 * Becomes true after the first check, even a failed one, so doCheckAndParse never runs twice
	 * on one instance.
	 */
	protected boolean hasCheck = false; 
	/**
	 * Account table id read from the account book in initCondition and passed to getAccountItem.
	 */
	protected long accounttable;

	/**
	 * Expected type at each of the seven argument positions. String positions must be
	 * double-quoted in the formula text and are re-quoted by arrangeFormula; the two Long
	 * positions (year and period) are written bare.
	 */
	private Class<?>[] types = {String.class, String.class, String.class, String.class, Long.class, Long.class, String.class};
	
	/**
	 * Per-assist filter maps exposed through getter and setter.
	 */
	protected List<Map<String, Long>> asstFilter = new ArrayList<Map<String,Long>>(); 
	
	/**
	 * @param formulaStr
	 */
	public FormulaModel(String formulaStr){
		super(formulaStr);
	}

	
	public Long getStartPeriod(){
		return this.startPeriodId;
	}

	/**
	 * 公式校验并初始化数据
	 * 
	 * @param checkAccoutExists
	 * @return 是否错误
	 */
	public boolean check(boolean checkAccoutExists){
		
		// A message left by an earlier failure short-circuits the check. A return of true means
		// the formula is in error.
		if (StringUtils.isNotEmpty(msg)){
			return true;
		}


		// Any exception, including NumberFormatException and index errors from parsing, is turned
		// into msg instead of being thrown.
		try {
			if (!hasCheck) {
				doCheckAndParse(formulaStr, checkAccoutExists);
			}
		} catch (Exception e) {
			msg = e.getMessage();
		} finally {
			hasCheck = true;
		}

		if (StringUtils.isNotEmpty(msg)) {
			return true;
		}

		return false;
	}
	
	/**
	 * 校验并解析公式
	 * @param formulaStr 传入的公式字符串
	 * @throws KDBizException
	 */
	private void doCheckAndParse(String formulaStr, boolean checkAccoutExists) throws KDBizException {
		
		// With an empty formula every field keeps its default, and check reports no error.
		if (StringUtils.isEmpty(formulaStr)) {
			return;
		}

		// 去空格
		formulaStr = formulaStr.replaceAll("\\s*", "");
		
		// Only the text between the first '(' and the first ')' is kept. A missing ')' makes
		// substring throw, and check records that exception's message.
		int index1 = formulaStr.indexOf('(');
		int index2 = formulaStr.indexOf(')');
		
		// 切出括号中的公式
		formulaStr = formulaStr.substring(index1+1, index2);
		if (StringUtils.isEmpty(formulaStr)) {
			return;
		}
		
		// 用逗号分开
		String[] formulaStrs = formulaStr.split(String.valueOf(SPLIT));
		if (StringUtils.isNotEmpty(getMsg())) {
			return;
		}	
		
		// 参数个数校验
		if (formulaStrs.length != types.length) {
			throw new KDBizException(ResManager.loadKDString("公式字符串参数应该为7个！", "FormulaModel_0", "epm-eb-spread"));
		}
		
		// For a String position, "\"abc\"" splits on the quote into ["", "abc"] and keeps "abc",
		// while the literal "" becomes empty. An unquoted value yields one piece and is rejected.
		// Long positions stay as raw text for the parseInt calls below.
		for (int i = 0; i < formulaStrs.length; i++) {
			if (types[i] == String.class) {
				String str = formulaStrs[i];
				if ("\"\"".equals(str)) {
					formulaStrs[i] = "";
				}else {
					String[] subStr = str.split("\"");
					if (subStr.length != 2) {
						throw new KDBizException(ResManager.loadKDString("公式字符串参数类型错误！", "FormulaModel_1", "epm-eb-spread"));
					}
					formulaStrs[i] = subStr[1];
				}				
			} 	
		}
		
		// Existence is checked first, so loadSingleFromCache is only reached for an organisation
		// number that exists.
		String orgnum = formulaStrs[0];
		
        // 可以没有 后续excute时候会有填充
		if (!StringUtils.isEmpty(orgnum)) {
			QFilter orgFilter = new QFilter("number", "=", orgnum);
			// 组织校验
			if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
				throw new KDBizException(ResManager.loadKDString("公式组织编码错误，组织不存在！", "FormulaModel_3", "epm-eb-spread"));
			}
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
					new QFilter[] { orgFilter });
			this.orgid = org.getLong("id");
			this.orgNumber = org.getString("number");
			this.orgName = org.getString("name");
		}
					
		// The same exists-then-load pattern is used for the book type, currency and organisation.
		String bookTypeNum = formulaStrs[1];
		if (!StringUtils.isEmpty(bookTypeNum)) {
			// 校验账簿类型
			QFilter bookTypeFilter = new QFilter("number", "=", bookTypeNum);
			if (!QueryServiceHelper.exists("bd_accountbookstype", new QFilter[] { bookTypeFilter })) {
				throw new KDBizException(ResManager.loadKDString("公式账簿类型编码错误，账簿类型不存在！", "FormulaModel_4", "epm-eb-spread"));
			}
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype",
					"id,number,name", new QFilter[] { bookTypeFilter });
			this.bookTypeId = bookType.getLong("id");
			this.bookTypeNumber = bookType.getString("number");
			this.bookTypeName = bookType.getString("name");
		} else {
			QFilter bookTypeFilter = new QFilter("accounttype", "=", "1");
			DynamicObject bookType = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype",
					"id,number,name", new QFilter[] { bookTypeFilter });
			this.bookTypeId = bookType.getLong("id");
			this.bookTypeNumber = bookType.getString("number");
			this.bookTypeName = bookType.getString("name");
		}

		// 3 公式科目辅助字符串
		String accountStr = formulaStrs[2];
		// Receives the bracket content with whitespace removed, not the original formula text
		// passed to the constructor.
		parseAssvalStr(formulaStr, accountStr, checkAccoutExists);
		
		// 7
		String currencyStr = formulaStrs[6];
		// Currency is resolved before the fetch type because currencyId is an input to
		// FetchTypeEnum.getField.
		if (!StringUtils.isEmpty(currencyStr)) {
			String currencyNum = currencyStr;

			// 校验币别
			QFilter currencyNumFilter = new QFilter("number", "=", currencyNum);
			if (!QueryServiceHelper.exists("bd_currency", new QFilter[] { currencyNumFilter })) {
				throw new KDBizException(ResManager.loadKDString("公式币别编码错误，币别不存在！", "FormulaModel_5", "epm-eb-spread"));
			}
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number",
					new QFilter[] { currencyNumFilter });
			this.currencyId = currency.getLong("id");
			this.currencyNumber = currency.getString("number");
			this.currencyName = currency.getString("name");
		}

		// 4
		this.fetchType = formulaStrs[3];
		if (StringUtils.isEmpty(fetchType)){
			throw new KDBizException(ResManager.loadKDString("公式取数类型错误！", "FormulaModel_6", "epm-eb-spread"));
		}else{
			// 取数类型与币别结合，形成最终字段
			this.fetchField = FetchTypeEnum.getField(fetchType.toUpperCase(Locale.getDefault()), formulaType, currencyId);
			if (StringUtils.isEmpty(fetchField)){
				throw new KDBizException(ResManager.loadKDString("公式取数类型错误！", "FormulaModel_6", "epm-eb-spread"));
			}
		}
		
		// 5
		String fyStr = formulaStrs[4];
		// Longer than four characters is rejected. Non-digit text makes parseInt throw, and check
		// catches that exception.
		if (!StringUtils.isEmpty(fyStr)) {
			// 校验财年
			if (fyStr.length() > 4) {
				throw new KDBizException(ResManager.loadKDString("公式无法获取财年！", "FormulaModel_16", "epm-eb-spread"));
			}
			this.year = Integer.parseInt(fyStr);
		}else{
			throw new KDBizException(ResManager.loadKDString("公式财年不能为空！", "FormulaModel_8", "epm-eb-spread"));
		}
		
		// 6
		String periodStr = formulaStrs[5];
		if (!StringUtils.isEmpty(periodStr)) {
			// Any integer is accepted here, and initCondition decides later whether it is absolute
			// or relative.
			this.period = Integer.parseInt(periodStr);       
		}else{
			throw new KDBizException(ResManager.loadKDString("公式期间不能为空！", "FormulaModel_9", "epm-eb-spread"));
		}
		

	}
	
	/**
	 * 计算一个公式
	 * @param modelId
	 */
	@Override
	public void excute(Long modelId){

		// Passes false, so the account is not required to exist during parsing.
		if (check(false)) {
			return ;
		}
		
		// initCondition must run first because it sets orgid and accounttable, which
		// getAccountItem and query then use.
		try {
			//查询条件的初始化
			initCondition(modelId);

			//查询科目表并填充科目到此模型中
			getAccountItem(accounttable, orgid);

			//查询方法抽象
			List<Map<String, Object>> data = query();

			//查询完设置结果
			if (data != null) {
				// Each row overwrites result, so the last row's value wins. A null or empty list
				// leaves result unchanged.
				for (Map<String, Object> value : data) {
					result = getResult(value);
				}
			}
		} catch (Exception e) {
			log.error(ThrowableHelper.toString(e));
			// Falls back to the exception's toString when it has no message, so msg is never left
			// empty after a failure.
			msg = StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
		}
	}
	
	
	/**
	 * 主要处理查询条件：<br>
	 * 获取财年期间币别组织等<br>
	 * 获取账簿类型科目表
	 * 被excute调用，主要用来初始化各个参数
	 * @param modelId
	 * @throws KDBizException
	 */
	public void initCondition(Long modelId) {
		
		boolean isFalse = false;
		boolean isRelative = false;// 是相对值还是绝对值

		// Example: year -1 with FY param "FY2024" gives 2024 + (-1) = 2023. Year 0 gives the param
		// year itself, and year 2022 is used as is.
		if (year <= 0) {
			isRelative = true;
		} else if (year < 1000) {
			isRelative = true;
		}

		if (isRelative) {
			if (params.get(FY) == null) {
				throw new KDBizException(ResManager.loadKDString("无法获取财年！", "FormulaModel_7", "epm-eb-spread"));
			}
			// 用原本定义的 标志 包含的 FY
			String fyParam = params.get(FY).toString();
			// Removes every literal "FY" so that the rest parses as an integer.
			fyParam = fyParam.replaceAll("FY", "");
			fy = Integer.parseInt(fyParam) + year;
		} else {
			fy = year;
		}

		isRelative = false;// 是相对值还是绝对值
		// Example: PERIOD param "M_M03" becomes 3. With period -1 the result is periodAct 2, and
		// with period -3 it is 0, which is handled below.
		if(period <= 0){
			isRelative = true;
		}

		if(isRelative){
			if (params.get(PERIOD) == null) {
				throw new KDBizException(ResManager.loadKDString("无法获取期间！", "FormulaModel_10", "epm-eb-spread"));
			}
			String periodParam = params.get(PERIOD).toString();
			periodParam = periodParam.replaceAll("M_M", "");
			periodAct = Integer.parseInt(periodParam) + period;
		}else{
			periodAct = period;
		}


		// 组织
		if (StringUtils.isEmpty(orgNumber)){
			// 获取模型组织信息
			if (params.get(ORGID) != null) {
				orgid = (Long) params.get(ORGID);
			} else {
				if (params.get(ORGNUM) == null) {
					throw new KDBizException(ResManager.loadKDString("无法获取组织！", "FormulaModel_11", "epm-eb-spread"));
				}
				String orgnum = params.get(ORGNUM).toString();
				// orgnum可以为空
				if (!StringUtils.isEmpty(orgnum)) {
					QFilter orgFilter = new QFilter("number", "=", orgnum);
					if (!QueryServiceHelper.exists("bos_org", new QFilter[] { orgFilter })) {
						throw new KDBizException(ResManager.loadKDString("无法获取组织！", "FormulaModel_11", "epm-eb-spread"));
					}
					DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name",
							new QFilter[] { orgFilter });
					this.orgid = org.getLong("id");
					this.orgNumber = org.getString("number");
					this.orgName = org.getString("name");
					
				}
			}
		}

		// 获取科目表
		QFilter orgFilter = new QFilter("org.id", "=", this.orgid);
		QFilter bookFilter = new QFilter("bookstype.id", "=", this.bookTypeId); // 账簿类型ID
		
		DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(IntergrationUtil.getAccountBookMetadataNumber(), 
	            "startperiod.id,accounttable.id,periodType.id", new QFilter[] { orgFilter, bookFilter });

		if (book == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取账簿！", "FormulaModel_12", "epm-eb-spread"));
		}
		accounttable = book.getLong("accounttable.id");
		long periodType = book.getLong("periodType.id");

		startPeriodId = book.getLong("startperiod.id");
		
		// Zero here means the book row has no account table or period type.
		if (accounttable == 0) {
			throw new KDBizException(ResManager.loadKDString("无法获取科目表！", "FormulaModel_13", "epm-eb-spread"));
		}
		if ( periodType == 0) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间！", "FormulaModel_10", "epm-eb-spread"));
		}

		if (startPeriodId == 0){
			if( getFetchType().equals(FetchTypeEnum.NCYE.getValue()))
				throw new KDBizException(ResManager.loadKDString("无法获取开始期间！", "FormulaModel_14", "epm-eb-spread"));
		}

		DynamicObject period = null;
		// periodAct 0 means the last non-adjustment period of the previous fiscal year, found by
		// sorting periodnumber descending and taking the first row. Any other value, negatives
		// included, must match periodnumber exactly in year fy.
		if (periodAct == 0) {
			QFilter fyFilter = new QFilter("periodyear", "=", fy-1);
			QFilter adjustFilter = new QFilter("isadjustperiod", "=", isFalse);
			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);

			DynamicObjectCollection periodCollection = QueryServiceHelper.query("bd_period", "id", new QFilter[] { fyFilter, adjustFilter, periodTypeFilter }, "periodnumber desc");
			if (periodCollection != null && periodCollection.size() > 0) {
				period = periodCollection.get(0);
			}
		}else{
			QFilter fyFilter = new QFilter("periodyear", "=", fy);
			QFilter periodFilter = new QFilter("periodnumber", "=", periodAct);
			QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
			period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", new QFilter[] { fyFilter, periodFilter, periodTypeFilter });
		}

		if (period == null) {
			throw new KDBizException(ResManager.loadKDString("无法获取期间！", "FormulaModel_10", "epm-eb-spread"));
		}
		this.periodId = period.getLong("id");

		// 公式中没有币别时从参数获取
		if (StringUtils.isEmpty(currencyNumber)) {
			if (params.get(CURRENCY) != null) {
				currencyNumber = params.get(CURRENCY).toString();
			}

			// 校验币别
			QFilter currencyNumFilter = new QFilter("number", "=", currencyNumber);
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id,name,number",
					new QFilter[] { currencyNumFilter });
			if (currency == null) {
				currencyId = 0L;
			} else {
				currencyId = currency == null ? 0 : currency.getLong("id");
				this.currencyNumber = currency.getString("number");
				this.currencyName = currency.getString("name");
			}
		}


	
	}

	/**
	 * 查询科目并填充到此模型中，查询前必须先调用
	 *
	 * @param accounttable
	 * @param orgid
	 */
	public abstract void getAccountItem(long accounttable, long orgid);
	
	/**
	 * Linear scan over the given accounts. The first row whose account table and number both match
	 * sets accountId and accountName. accountNumber must already be set, or equals throws.
	 */
	public void getAccountItem4Group(DynamicObjectCollection accountColl, long accounttableG){
		for(DynamicObject account : accountColl){
			if(accounttableG == account.getLong("accounttable") && accountNumber.equals(account.getString("number"))){
				accountId = account.getLong("id");
				accountName = account.getString("name");
				break;
			}
		}
		
		// A null or zero accountId after the scan raises the "account does not exist" error.
		if (accountId != null && accountId != 0){
		
		}else{
			throw new KDBizException(ResManager.loadKDString("科目不存在！", "FormulaModel_15", "epm-eb-spread"));
		}

	}

	
	/**
	 * 从查询结果中取取数字段的值
	 * @param value
	 * @return
	 */
	protected Double getResult(Map<String, Object> value) {

		// A missing fetch field in the row yields 0.
		return getDoubleValue(value.get(fetchField));
	}

	
	/**
	 * Non-Double values go through their text form, so a decimal 12.50 becomes 12.5. Non-numeric
	 * text throws NumberFormatException, which excute records in msg.
	 */
	protected Double getDoubleValue(Object obj){
		if (obj == null) {
			return 0d;
		}
		return (obj instanceof Double) ? (Double) obj : Double.valueOf(obj.toString());
	}
	
	/**
	 * 解析科目+辅助核算值，由子类实现
	 * @param formula
	 * @param accountStr
	 * @param checkAccountExists
	 */
	public abstract void parseAssvalStr(String formula, String accountStr, boolean checkAccountExists);
	
	
	/**
	 * 将解析后的模型组装为公式字符串
	 */
	public abstract String unParse();

	
	/**
	 * 取数
	 */	
	public abstract List<Map<String, Object>> query();
	
	/**
	 * 将各参数按类型组装为以逗号分隔的公式参数串，字符串类型加引号
	 * 
	 * @return
	 */
	protected StringBuffer arrangeFormula(){
		
		// Builds the argument list parsed by doCheckAndParse, for example
		// "O1","B1","1001","X",-1,0,"CNY". Null strings are written as "", which parses back as
		// empty.
		StringBuffer formula = new StringBuffer();
		
		Object[] formulaArray = new Object[7];
		formulaArray[0] = getOrgNumber();
		formulaArray[1] = getBookTypeNumber();
		formulaArray[2] = getAccountAndAssvalStr();
		formulaArray[3] = getFetchType();
		formulaArray[4] = getYear();
		formulaArray[5] = getPeriod();
		formulaArray[6] = getCurrencyNumber();
		
		for (int i = 0; i < formulaArray.length; i++) {
			if (types[i] == String.class) {
				formula.append('\"').append((formulaArray[i] == null ? "" : formulaArray[i])).append('\"').append(SPLIT);				
			} else {
				formula.append(formulaArray[i]).append(SPLIT);
			}			
		}
		
		// Drops the trailing separator left by the loop.
		formula = formula.replace(formula.length()-1,formula.length(),"");
		return formula;
	}

	public Long getOrgid() {
		return orgid;
	}

	public void setOrgid(Long orgid) {
		this.orgid = orgid;
	}
	
	public String getOrgNumber() {
		return orgNumber;
	}
	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public long getBookTypeId() {
		return bookTypeId;
	}
	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}
	public String getBookTypeNumber() {
		return bookTypeNumber;
	}
	public void setBookTypeNumber(String bookTypeNumber) {
		this.bookTypeNumber = bookTypeNumber;
	}
	public String getBookTypeName() {
		return bookTypeName;
	}
	public void setBookTypeName(String bookTypeName) {
		this.bookTypeName = bookTypeName;
	}
	public String getFetchType() {
		return fetchType;
	}
	public void setFetchType(String fetchType) {
		this.fetchType = fetchType;
	}
	public String getFetchField() {
		return fetchField;
	}
	public void setFetchField(String fetchField) {
		this.fetchField = fetchField;
	}
	public Long getCurrencyId() {
		return currencyId;
	}
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}
	public String getCurrencyNumber() {
		return currencyNumber;
	}
	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}
	public String getCurrencyName() {
		return currencyName;
	}
	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}
	public Long getAccountId() {
		return accountId;
	}
	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getAccountNumber() {
		return accountNumber;
	}
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}
	public List<String> getAsstNum() {
		return asstNum;
	}
	public void setAsstNum(List<String> asstNum) {
		this.asstNum = asstNum;
	}
	public List<String> getAsstVal() {
		return asstVal;
	}
	public void setAsstVal(List<String> asstVal) {
		this.asstVal = asstVal;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getPeriod() {
		return period;
	}
	public void setPeriod(int period) {
		this.period = period;
	}
	public String getAccountAndAssvalStr() {
		return accountAndAssvalStr;
	}
	public void setAccountAndAssvalStr(String accountStr) {
		this.accountAndAssvalStr = accountStr;
	}
	public int getFy() {
		return fy;
	}
	public void setFy(int fy) {
		this.fy = fy;
	}
	public int getPeriodAct() {
		return periodAct;
	}
	public void setPeriodAct(int periodAct) {
		this.periodAct = periodAct;
	}
	public long getPeriodId() {
		return periodId;
	}
	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}
	public String getFormulaType() {
		return formulaType;
	}
	public void setFormulaType(String formulaType) {
		this.formulaType = formulaType;
	}
	public boolean isHasCheck() {
		return hasCheck;
	}
	public void setHasCheck(boolean hasCheck) {
		this.hasCheck = hasCheck;
	}
	public String getGroupCondition() {
		return groupCondition;
	}


	/**
	 * Appends the value's string form directly, with no separator.
	 */
	public void addGroupCondition(Object addGroupCondition) {
		this.groupCondition = this.groupCondition + addGroupCondition;
	}


	public long getAccounttable() {
		return accounttable;
	}


	public void setAccounttable(long accounttable) {
		this.accounttable = accounttable;
	}
	
	@SuppressWarnings("all")
	public String getMatchStr(){
		StringBuilder str = new StringBuilder();
		str.append(formulaType).append(',')
		   .append((orgNumber != null ? orgNumber : params.get(ORGNUM).toString())).append(',')
		   .append(bookTypeNumber).append(',')
		   .append(year).append(',').append(period).append(',')
		   .append(fetchType).append(',')
		   .append(currencyId).append(',')
		   .append(fetchField);
		
		for ( String asstN : asstNum ){
			str.append(',');
			str.append(asstN.trim());
		}
		
		// Non-empty assist values are replaced by "XXX", so formulas that differ only in assist
		// values give the same key. Empty values are kept as they are.
		for ( String asstV : asstVal ){
			str.append(',');
			str.append(StringUtils.isNotEmpty(asstV) ? "XXX" : asstV);
		}
		
		return str.toString();
	}
	
	/**
	 * Replaces the whole list rather than copying into the existing one.
	 */
	public void setAsstFilter(List<Map<String, Long>> asstFilter){
		this.asstFilter = asstFilter;
	}
	public List<Map<String, Long>> getAsstFilter(){
		return asstFilter;
	}
}
