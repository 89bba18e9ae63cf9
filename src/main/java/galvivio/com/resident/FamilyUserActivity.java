package galvivio.com.resident;

/**
 * Home shell of a family member: the same as a resident's. Started over the family grid in
 * MainActivity, so Back from its home returns to that grid.
 */
public class FamilyUserActivity extends UserActivity {
}
