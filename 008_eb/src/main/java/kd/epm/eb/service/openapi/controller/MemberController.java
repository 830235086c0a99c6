/*
 * Open API endpoints under "member" for querying, updating, adding, deleting, moving and renaming
 * members. Each method hands its parameter map to an operation-specific implementation obtained
 * through get(stats). Every method has the same shape: it creates a LogStats, records a begin
 * marker, calls the implementation and wraps the result as a success, or turns any exception into
 * a failure with an operation-specific code. A finally block then records an end marker and logs
 * the collected stats at info level. Because finally runs after the return value is settled, one
 * log line is written for both success and failure.
 */
package kd.epm.eb.service.openapi.controller;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.openapi.impl.MemberAddNewImpl;
import kd.epm.eb.service.openapi.impl.MemberDeleteImpl;
import kd.epm.eb.service.openapi.impl.MemberMoveImpl;
import kd.epm.eb.service.openapi.impl.MemberQueryImpl;
import kd.epm.eb.service.openapi.impl.MemberUpdateImpl;
import kd.epm.eb.service.openapi.impl.MemberUpdateNameImpl;

@ApiController(value="bgmd",desc="")
@ApiMapping("member")
public class MemberController implements Serializable {
    /**
     * Shared by all endpoints; each request builds its own LogStats, so the text of concurrent
     * calls stays separate.
     */
    private static final Log log = LogFactory.getLog(MemberController.class);

    @ApiPostMapping(value = "/query",desc = "query")
    public CustomApiResult<List<Map<String,Object>>> query(@ApiParam(value="queryParam") Map<String,Object> params){
        // The stats object is passed into the implementation, so entries added there show up
        // between the begin and end markers.
        LogStats stats = new LogStats("budget-api-log:");
        CustomApiResult<List<Map<String, Object>>> rst;
        stats.addInfo("begin-MemberService-query.");
        try{
            // MemberQueryImpl returns a list of member maps, which becomes the success payload
            // unchanged.
            rst = CustomApiResult.success(MemberQueryImpl.get(stats).query(params));
            return rst;
        }catch(Exception ex){
            rst = CustomApiResult.fail("query-error", ex.getMessage());
            return rst;
        }
        finally {
            stats.addInfo("end-MemberService-query.");
            log.info(stats.toString());
        }

    }

    @ApiPostMapping(value = "/update",desc = "update")
    public CustomApiResult<Map<String, Object>> update(@ApiParam(value="updateParam") Map<String,Object> params){
        LogStats stats = new LogStats("budget-api-log:");
        CustomApiResult<Map<String, Object>> rst;
        stats.addInfo("begin-MemberService-update.");
        try{
            // The update returns a single map, which is wrapped as is.
            rst = CustomApiResult.success(MemberUpdateImpl.get(stats).update(params));
            return rst;
        }catch(Exception ex){
            // The failure carries only the exception message; the stack trace is neither kept nor
            // logged here.
            rst = CustomApiResult.fail("update-error",ex.getMessage());
            return rst;
        }
        finally {
            stats.addInfo("end-MemberService-update.");
            log.info(stats.toString());
        }

    }

    @ApiPostMapping(value = "/addnew",desc="addnew")
    public CustomApiResult<Map<String,Object>> addnew(@ApiParam(value = "addnewParam") Map<String,Object> params){
        LogStats stats = new LogStats("budget-api-log:");
        CustomApiResult<Map<String,Object>> rst;
        stats.addInfo("begin-MemberService-addnew.");
        try{
            // Adding new members goes through MemberAddNewImpl with the same stats object, so its
            // own log entries land in this request's line.
            rst = CustomApiResult.success(MemberAddNewImpl.get(stats).addNew(params));
            return rst;
        }catch(Exception ex){
            rst = CustomApiResult.fail("addnew-error",ex.getMessage());
            return rst;
        }finally {
            stats.addInfo("end-MemberService-addnew.");
            log.info(stats.toString());
        }
    }

    @ApiPostMapping(value = "/delete",desc = "delete")
    public CustomApiResult<Map<String,Object>> delete(@ApiParam(value="deleteParam") Map<String,Object> params){
        LogStats stats = new LogStats("budget-api-log:");
        CustomApiResult<Map<String,Object>> rst;
        stats.addInfo("begin-MemberService-delete.");
        try{
            // Delete failures are reported under "delete-error", which lets callers tell them
            // apart from the other operations.
            rst = CustomApiResult.success(MemberDeleteImpl.get(stats).delete(params));
            return rst;
        }catch(Exception ex){
            rst = CustomApiResult.fail("delete-error",ex.getMessage());
            return rst;
        }
        finally {
            stats.addInfo("end-MemberService-delete.");
            log.info(stats.toString());
        }

    }

    @ApiPostMapping(value = "/move",desc="move")
    public CustomApiResult<Map<String,Object>> move(@ApiParam(value = "moveParam") Map<String,Object> params){
        LogStats stats = new LogStats("budget-api-log:");
        CustomApiResult<Map<String,Object>> rst;
        stats.addInfo("begin-MemberService-move.");
        try{
            // A move is done by MemberMoveImpl; this method only wraps the map it returns.
            rst = CustomApiResult.success(MemberMoveImpl.get(stats).move(params));
            return rst;
        }catch(Exception ex){
            rst = CustomApiResult.fail("move-error",ex.getMessage());
            return rst;
        }finally {
            stats.addInfo("end-MemberService-move.");
            log.info(stats.toString());
        }
    }

    @ApiPostMapping(value = "/updateName",desc="updateName")
    public CustomApiResult<Map<String,Object>> updateName(@ApiParam(value="updateNameParam") Map<String,Object> params){
        LogStats stats = new LogStats("budget-api-log:");
        CustomApiResult<Map<String,Object>> rst;
        stats.addInfo("begin-MemberService-updateName.");
        try{
            // Renaming has its own implementation and error code, separate from the general update
            // endpoint.
            rst = CustomApiResult.success(MemberUpdateNameImpl.get(stats).updateName(params));
            return rst;
        }catch(Exception ex){
            rst = CustomApiResult.fail("updateName-error",ex.getMessage());
            return rst;
        }finally {
            stats.addInfo("end-MemberService-updateName.");
            log.info(stats.toString());
        }
    }

    @ApiPostMapping(value = "/queryByDataset", desc = "queryByDataset")
    public CustomApiResult<List<Map<String,Object>>> queryByDataset(@ApiParam(value="queryParam") Map<String,Object> params){
        LogStats stats = new LogStats("budget-api-log:");
        CustomApiResult<List<Map<String, Object>>> rst;
        stats.addInfo("begin-MemberService-queryByDataset.");
        try{
            // Uses the same MemberQueryImpl as query but through queryByDataset, and it also
            // returns a list of member maps.
            rst = CustomApiResult.success(MemberQueryImpl.get(stats).queryByDataset(params));
            return rst;
        }catch(Exception ex){
            // This endpoint reuses the "query-error" code, so a caller cannot tell its failures
            // from those of plain query by the code alone.
            rst = CustomApiResult.fail("query-error", ex.getMessage());
            return rst;
        }
        finally {
            stats.addInfo("end-MemberService-queryByDataset.");
            log.info(stats.toString());
        }
    }
}
