// Stand-in of the host platform (not the real one): organisation look-ups on bos_org.
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {
    /** id, number and name of the org's company, or an empty map. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean onlyEnabled) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject org = orgId == null ? null : Store.load("bos_org", orgId);
        DynamicObject company = org == null ? null : org.getDynamicObject("company");
        if (company != null) {
            map.put("id", company.getPkValue());
            map.put("number", company.getString("number"));
            map.put("name", company.getString("name"));
        }
        return map;
    }
}
