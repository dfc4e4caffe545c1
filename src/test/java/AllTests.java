import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The game runs once in the test JVM, so the tests that walk its screens run in this order.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({ StartTest.class, GameBaseTest.class, AnimationRegistryTest.class, MenuTest.class, AnimalTest.class, GameTest.class, ModulesTest.class,
		ExitTest.class })
public class AllTests {
}
