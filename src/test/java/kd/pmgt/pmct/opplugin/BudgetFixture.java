package kd.pmgt.pmct.opplugin;

/**
 * Stored records shared by the budget tests: project 1 under cost control in currency 1, budget
 * item 土建 (limit 700, remind at 80%) with the children 土方 (limit 600, remind at 80%) and 桩基
 * (limit 500, no remind), and another contract's 300 already audited on 土方. Contract 10 is the
 * outgoing contract the bills name.
 */
public final class BudgetFixture {
    public static final String RECORDS = """
            "bd_currency": [{"id": 1, "amtprecision": 2}],
            "pmas_pro_approval": [{"id": 5, "pro": {"entity": "bd_project", "id": 1}, "projectcostcontrol": true,
               "org": {"entity": "bos_org", "id": 3}, "currencyfield": {"entity": "bd_currency", "id": 1}}],
            "pmas_projectbudget": [
               {"id": 100, "name": "土建", "project": {"entity": "bd_project", "id": 1}, "budgetamount": 700, "remindratio": 80},
               {"id": 101, "name": "土方", "project": {"entity": "bd_project", "id": 1}, "budgetamount": 600, "remindratio": 80,
                "parent": {"entity": "pmas_projectbudget", "id": 100}},
               {"id": 102, "name": "桩基", "project": {"entity": "bd_project", "id": 1}, "budgetamount": 500,
                "parent": {"entity": "pmas_projectbudget", "id": 100}}],
            "pmbs_contractbudget": [{"id": 200, "contract": 20, "budgetitem": {"entity": "pmas_projectbudget", "id": 101},
               "contractauditamt": 300, "payapplyauditamt": 300, "actualauditamt": 300}],
            "pmct_outcontract": [{"id": 10, "project": {"entity": "bd_project", "id": 1}, "paydirection": "out",
               "currency": {"entity": "bd_currency", "id": 1}}]""";

    /** The budget items' names as the runner input's references. */
    public static String item(int id) {
        return "{\"entity\": \"pmas_projectbudget\", \"id\": " + id + "}";
    }

    private BudgetFixture() {
    }
}
