/*
 * Builds parameterized select, update and delete SQL for a class whose table name is read from its
 * OrmTableAnnotation and whose column names are read from its OrmColumnAnnotation fields, then
 * runs that SQL on a DBRoute. A chain starts with clazz, which fixes the class and route. field,
 * fieldAll or fieldAllExclude choose the columns. The where family appends conditions to one
 * shared where string and pushes bound values onto one shared parameter list. The terminal calls
 * render SQL from that state and pass the list as an array, so values must be added in the same
 * order as their ? placeholders; nothing is reset afterwards.
 */
package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * ORM构造器
 */
@SuppressWarnings("unchecked")
public class OrmBuilder<T> {
    
    public static final String select = "select";
    public static final String update = "update";
    public static final String delete = "delete";
    public static final String from = "from";
    public static final String where = "where";
    public static final String in = "in";
    public static final String and = "and";
    public static final String or = "or";
    public static final String equal = "=" ;
    private static final String SPACE = " ";
    private static final String not = "not";
    public static final String set = "set";
    public static final String QUESTION_MARK_STRING = "?" ;
    public static final String COMMA_STRING = "," ;

    public static Long ZERO_LONG = 0L;
    public static Long ONE_LONG = 1L;
    
    /**
     * DB Route
     */
    private DBRoute dbRoute;
    /**
     * 类对象
     */
    private Class<T> clazz;
    /**
     * 字段名字符串数组
     */
    private String[] fieldNameStringArray;
    /**
     * Where SQL语句
     */
    private String whereSqlString = "" ;
    /**
     * Set SQL 语句
     */
    private String setSqlString ;
    /**
     * SQL参数列表
     */
    private final List<Object> paramObjectList = new ArrayList<>( 16 );

    private OrmBuilder() {}

    /**
     * A null route falls back to DbUtils.EPM_DBROUTE, so the one-argument overload and an explicit
     * null behave the same.
     */
    public static <T> OrmBuilder<T> clazz( Class<T> clazz , DBRoute dbRoute ) {
        OrmBuilder<T> ormBuilder = new OrmBuilder<>();
        ormBuilder.clazz = clazz ;
        if ( null == dbRoute ){
            dbRoute = DbUtils.EPM_DBROUTE ;
        }
        ormBuilder.dbRoute = dbRoute ;
        return ormBuilder ;
    }

    public static <T> OrmBuilder<T> clazz( Class<T> clazz ) {
        return clazz( clazz , null ) ;
    }

    /**
     * Replaces any earlier column choice and keeps a reference to the caller's array; the names go
     * into the SQL verbatim.
     */
    public OrmBuilder<T> field( String... fieldNameStringArray ) {
        this.fieldNameStringArray = fieldNameStringArray ;
        return this ;
    }

    public OrmBuilder<T> fieldAll(  ) {
        // Column names are the annotation values, not the Java field names; FieldUtils also
        // includes annotated fields inherited from superclasses.
        this.fieldNameStringArray = FieldUtils.getFieldsListWithAnnotation(clazz,OrmColumnAnnotation.class)
                .stream()
                .map( item -> item.getAnnotation(OrmColumnAnnotation.class).value() )
                .toArray( String[]::new );
        return this ;
    }

    /**
     * Exclusion compares against annotation values, so pass column names; a null or empty exclude
     * array keeps every annotated column.
     */
    public OrmBuilder<T> fieldAllExclude( String... excludeFieldNameStringArray ) {
        List<String> fieldNameStringList = FieldUtils.getFieldsListWithAnnotation(clazz,OrmColumnAnnotation.class)
                .stream()
                .map( item -> item.getAnnotation(OrmColumnAnnotation.class).value() )
                .collect( Collectors.toList() );
        if( ArrayUtils.isNotEmpty( excludeFieldNameStringArray ) ){
            List<String> excludeFieldNameStringList = Arrays.asList( excludeFieldNameStringArray) ;
            fieldNameStringList = fieldNameStringList.stream()
                    .filter( item -> !excludeFieldNameStringList.contains( item ) )
                    .collect( Collectors.toList() );
        }
        this.fieldNameStringArray = fieldNameStringList.toArray( new String[0]  ) ;
        return this ;
    }

    /**
     * 添加Where条件
     */
    public OrmBuilder<T> where( String whereSqlString ) {
        // " and " is inserted only when a condition already exists, so the first condition needs
        // no leading connector.
        if ( StringUtils.isNotBlank(this.whereSqlString) ) {
            this.whereSqlString += " and " ;
        }
        // Adds no parameter; any ? inside the text must be matched by a later param call in the
        // right position.
        this.whereSqlString += whereSqlString;
        return this ;
    }

    /**
     * 添加Where条件
     */
    public OrmBuilder<T> where( String templateString , Object... argObjectArray ) {
        if( StringUtils.isNotBlank(whereSqlString) ){
            whereSqlString += " and " ;
        }
        // The formatted text is inlined into the SQL and adds nothing to the parameter list.
        whereSqlString += StrUtils.format( templateString , argObjectArray );
        return this ;
    }

    /**
     * 添加Where条件
     */
    public OrmBuilder<T> whereAppend( String... appendStringArray ) {
        if( StringUtils.isNotBlank(whereSqlString) ){
            this.whereSqlString += " and " ;
        }
        // The pieces are joined with single spaces behind a leading space, e.g. ("fid", "> ?")
        // appends " fid > ?".
        whereSqlString += SPACE + String.join( SPACE , appendStringArray ) ;
        return this ;
    }

    public <I> OrmBuilder<T> whereEqual( String fieldNameString , I input ) {
        if( StringUtils.isNotBlank(whereSqlString) ){
            whereSqlString += " and " ;
        }
        // Renders e.g. "fid = ?" and binds input to that placeholder.
        whereSqlString += fieldNameString + " " + equal + " " + QUESTION_MARK_STRING;
        this.paramObjectList.add( input );
        return this ;
    }

    public <I> OrmBuilder<T> whereNotEqual( String fieldNameString , I input ) {
        if( StringUtils.isNotBlank(whereSqlString) ){
            whereSqlString += " and " ;
        }
        whereSqlString +=fieldNameString + " != " + QUESTION_MARK_STRING;
        this.paramObjectList.add( input );
        return this ;
    }

    public <I> OrmBuilder<T> orEqual( String fieldNameString , I input ) {
        if( StringUtils.isNotBlank(whereSqlString) ){
            // Conditions are joined without parentheses, so whereEqual(a).orEqual(b).whereEqual(c)
            // gives "a = ? or b = ? and c = ?", which SQL reads as a or (b and c); with no prior
            // condition this behaves like whereEqual.
            whereSqlString += " " + or + " " ;
        }
        whereSqlString += fieldNameString + " " + equal + " " + QUESTION_MARK_STRING;
        this.paramObjectList.add( input );
        return this ;
    }

    /**
     * An empty collection adds a condition that is never true, so the statement matches no row.
     */
    public <I> OrmBuilder<T> whereIn( String fieldNameString , Collection<I> collection ) {
        if( CollectionUtils.isEmpty(collection) ){
            return where( "1 = 0" ) ;
        }
        if( StringUtils.isNotBlank(whereSqlString) ){
            whereSqlString += " and " ;
        }
        // Three values render "fid in (?,?,?)" and are bound in the collection's iteration order.
        whereSqlString += fieldNameString + " " + in + " " + inValuePlaceholderString(collection.size()) ;
        this.paramObjectList.addAll( collection ) ;
        return this ;
    }

    public <I> OrmBuilder<T> whereNotIn( String fieldNameString , Collection<I> collection ) {
        // Unlike whereIn, an empty collection adds no condition, so the filter is simply dropped.
        if( CollectionUtils.isEmpty(collection) ){
            return this ;
        }
        if( StringUtils.isNotBlank(whereSqlString) ){
            whereSqlString += " and " ;
        }
        whereSqlString += fieldNameString + " " + not + " " + in + " " + inValuePlaceholderString(collection.size()) ;
        this.paramObjectList.addAll( collection ) ;
        return this ;
    }

    public static String inValuePlaceholderString( int sizeInt ){
        // Wraps in parentheses the comma-joined list that LambdaUtils.getList builds from sizeInt
        // with a mapper returning ? for every index.
        return "(" + String.join( "," , LambdaUtils.getList( sizeInt , indexInteger -> QUESTION_MARK_STRING ) ) + ")" ;
    }

    /**
     * 使用sql参数。
     */
    public OrmBuilder<T> param( Object[] paramObjectArray ) {
        // Values are appended after any already bound, so call this at the point in the chain
        // where its placeholders appear in the SQL.
        paramObjectList.addAll( Arrays.stream( paramObjectArray ).collect( Collectors.toList() ) );
        return this ;
    }

    /**
     * 使用sql参数。
     */
    public <I> OrmBuilder<T> param( List<I> paramObjectList ) {
        this.paramObjectList.addAll( paramObjectList );
        return this ;
    }

    public OrmBuilder<T> paramNumber( Number... numberObjectArray ) {
        paramObjectList.addAll( Arrays.stream( numberObjectArray ).collect( Collectors.toList() ) );
        return this ;
    }

    public OrmBuilder<T> setSqlString( String setSqlString ) {
        // A non-blank value here takes precedence over the selected fields when the update
        // statement is rendered.
        this.setSqlString = setSqlString;
        return this ;
    }

    public OrmBuilder<T> setColumnString( List<String> setColumnStringList ) {
        // ["a","b"] gives "a = ?,b = ?"; no values are bound here, so supply them with param
        // before any where call that binds values, because set placeholders precede the where
        // clause.
        this.setSqlString = setColumnStringList.stream()
                .map( item -> item + " " + equal + " " + QUESTION_MARK_STRING )
                .collect( Collectors.joining( COMMA_STRING ) ) ;
        return this ;
    }

    public OrmBuilder<T> setColumnString( String... setColumnStringArray ) {
        return setColumnString( Arrays.asList( setColumnStringArray ) );
    }

    /**
     * 获得查询SQL语句
     */
    private String getSelectSqlString() {
        // Requires a prior field, fieldAll or fieldAllExclude call, since a null column array
        // makes String.join throw; e.g. columns fid,fname on table t_x with "fid = ?" render
        // "select fid,fname from t_x where fid = ?".
        StringBuilder stringBuilder = new StringBuilder( select ) ;
        stringBuilder.append( SPACE );
        stringBuilder.append( String.join( COMMA_STRING , fieldNameStringArray ) );
        stringBuilder.append( SPACE );
        stringBuilder.append( from );
        stringBuilder.append( SPACE );
        // The class must carry OrmTableAnnotation, otherwise getAnnotation returns null and this
        // line throws.
        stringBuilder.append( clazz.getAnnotation(OrmTableAnnotation.class).value()  );
        if ( StringUtils.isNotBlank( whereSqlString ) ) {
            stringBuilder.append( SPACE );
            stringBuilder.append( where );
            stringBuilder.append( SPACE );
            stringBuilder.append( whereSqlString ) ;
        }
        return stringBuilder.toString() ;
    }

    /**
     * 查询数据并返回，返回的仅一个
     */
    public T getTarget(  ) {
        // Zero rows return null and more than one row throws, so the conditions should identify a
        // single row.
        List<T> list = this.toRowList();
        if( list == null || list.size() == 0 ){
            return null ;
        }
        if( list.size() != 1 ){
            throw new IllegalArgumentException( "More than one result." );
        }
        return list.get(0);
    }

    /**
    * Method: toRowList.描述:查询数据列表
    */
    public List<T> toRowList() {
        // Row-to-object mapping is delegated to DbUtils, which receives the rendered SQL and the
        // parameters in insertion order.
        return DbUtils.getRowMapList( clazz , ThreadUtils.getAlgoKeyString(3) , dbRoute , this.getSelectSqlString() , paramObjectList.toArray() );
    }

    /**
    * Method: toStringRowMap.描述:查询列表，再转化成以指定列字符串值为键的map
    */
    public Map<String,T> toStringRowMap(String stringColumnNameString){
        // The key column must be among the selected fields, otherwise item.get returns null for
        // every row.
        List<Map<String,Object>> rowMapList = DbUtils.getRowMapList( ThreadUtils.getAlgoKeyString(3) , dbRoute, this.getSelectSqlString() , paramObjectList.toArray() );
        // Maps column name to Field so each row map can be copied into a new instance; two fields
        // with the same column value make Collectors.toMap throw IllegalStateException.
        Map<String,Field> fieldMap = FieldUtils.getFieldsListWithAnnotation( clazz, OrmColumnAnnotation.class)
                .stream()
                .collect( Collectors.toMap( item -> item.getAnnotation( OrmColumnAnnotation.class ).value(), item -> item) );

        return rowMapList.stream().collect( LambdaUtils.toLinkedHashMap(
                item -> ObjUtils.getString( item.get( stringColumnNameString ) ) , item -> DbUtils.getInstance( clazz , item , fieldMap ) ) );
    }


    /**
    * Method: toLongRowMap.描述:查询为列表后，再转化成以指定列Long值为键的map
    */
    public Map<Long,T> toLongRowMap(String longColumnNameString){
        // Same flow as toStringRowMap, but each key is the chosen column converted with
        // ObjUtils.getLong.
        List<Map<String,Object>> rowMapList = DbUtils.getRowMapList( ThreadUtils.getAlgoKeyString(3) , dbRoute, this.getSelectSqlString() , paramObjectList.toArray() );
        Map<String,Field> fieldMap = FieldUtils.getFieldsListWithAnnotation( clazz, OrmColumnAnnotation.class)
                .stream()
                .collect( Collectors.toMap( item -> item.getAnnotation( OrmColumnAnnotation.class ).value(), item -> item) );

        return rowMapList.stream()
                .collect( LambdaUtils.toLinkedHashMap( item -> ObjUtils.getLong( item.get( longColumnNameString ) ) ,item -> DbUtils.getInstance( clazz , item , fieldMap ) ) );
    }


    private String getUpdateSqlString() {
        StringBuilder stringBuilder = new StringBuilder( update ) ;
        stringBuilder.append( SPACE );
        stringBuilder.append( clazz.getAnnotation(OrmTableAnnotation.class).value()  );
        stringBuilder.append( SPACE );
        stringBuilder.append( set );
        stringBuilder.append( SPACE );
        // Without an explicit set string every selected column becomes "col = ?", so the parameter
        // list must hold the set values first, in column order, followed by the where values.
        if( StringUtils.isNotBlank( setSqlString ) ){
            stringBuilder.append( setSqlString );
        }else{
            stringBuilder.append( Arrays.stream( fieldNameStringArray )
                    .map( item -> item + " " + equal + " " + QUESTION_MARK_STRING ).collect( Collectors.joining( COMMA_STRING ) ) );
        }
        if ( StringUtils.isNotBlank( whereSqlString ) ) {
            stringBuilder.append( SPACE );
            stringBuilder.append( where );
            stringBuilder.append( SPACE );
            stringBuilder.append( whereSqlString ) ;
        }
        return stringBuilder.toString() ;
    }

    public void update() {
        // With no where condition the statement has no where clause and applies to every row of
        // the table.
        DB.execute( dbRoute , this.getUpdateSqlString() , paramObjectList.toArray() );
    }


    private String getDeleteSqlString() {
        StringBuilder stringBuilder = new StringBuilder( delete ) ;
        stringBuilder.append( SPACE );
        stringBuilder.append( from );
        stringBuilder.append( SPACE );
        stringBuilder.append( clazz.getAnnotation(OrmTableAnnotation.class).value()  );
        // With no where condition the statement ends "delete from table " and removes every row.
        stringBuilder.append( SPACE );
        if ( StringUtils.isNotBlank( whereSqlString ) ) {
            stringBuilder.append( SPACE );
            stringBuilder.append( where );
            stringBuilder.append( SPACE );
            stringBuilder.append( whereSqlString ) ;
        }
        return stringBuilder.toString() ;
    }

    public void delete(){
        // Uses the same shared parameter list as the where calls; calling delete or update again
        // reruns the identical statement because no state is cleared.
        DB.execute( dbRoute , this.getDeleteSqlString() , paramObjectList.toArray() );
    }
}
