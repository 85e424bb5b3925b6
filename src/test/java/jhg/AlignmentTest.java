/*
 * Checks that a RelayLensPosition built from six values survives conversion to a transform and
 * back, comparing each of its six components.
 */
package jhg;

import jhg.alignment.task.RelayLensPosition;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.JUnit4;

@RunWith(JUnit4.class)
public class AlignmentTest {

  /**
   * Absolute tolerance for every component comparison, whatever the size of the component.
   */
  public static double tiny = 1.0e-8;
  
  // Check round trip of position state through a transform
  @Test
  public void checkRotation() {
    
    // Every slot holds a distinct value, and one is negative, so a swapped or dropped component
    // would make an assertion fail.
    RelayLensPosition rlp1 = RelayLensPosition.of(85, 0.4, 10, 47, 6.9, -123);
    RelayLensPosition rlp2 = RelayLensPosition.of(rlp1.asTransform());
    Assert.assertTrue("Rotation F", Math.abs(rlp2.u() - rlp1.u()) < tiny);
    Assert.assertTrue("Rotation G", Math.abs(rlp2.v() - rlp1.v()) < tiny);
    Assert.assertTrue("Rotation H", Math.abs(rlp2.w() - rlp1.w()) < tiny);
    Assert.assertTrue("Rotation I", Math.abs(rlp2.x() - rlp1.x()) < tiny);
    Assert.assertTrue("Rotation J", Math.abs(rlp2.y() - rlp1.y()) < tiny);
    Assert.assertTrue("Rotation K", Math.abs(rlp2.z() - rlp1.z()) < tiny);
  }
}
