/*
 * Checks that CoefficientSolver solves three linear equations in a, b and c, each given as a
 * Sample holding three coefficients and the right-hand side, and that a singular system leaves a
 * as a non-finite value.
 */
package org.calmelio.analytics.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CoefficientSolverTest {

    private static CoefficientSolver solved(double[]... rows) {
        // Each row is a, b, c and the right side; only the first three rows are used.
        Sample[] samples = new Sample[3];
        for (int i = 0; i < 3; i++) samples[i] = new Sample(rows[i][0], rows[i][1], rows[i][2], rows[i][3]);
        CoefficientSolver solver = new CoefficientSolver(samples[0], samples[1], samples[2]);
        solver.solve();
        return solver;
    }

    @Test
    public void solvesThreeEquationsAndFlagsSingularOnes() {
        // 2a + b - c = 8, -3a - b + 2c = -11, -2a + b + 2c = -3 has a = 2, b = 3, c = -1
        CoefficientSolver solver = solved(new double[]{2, 1, -1, 8}, new double[]{-3, -1, 2, -11}, new double[]{-2, 1, 2, -3});
        assertEquals(2, solver.getCoefficientA(), 1e-9);
        assertEquals(3, solver.getCoefficientB(), 1e-9);
        assertEquals(-1, solver.getCoefficientC(), 1e-9);

        // Already upper triangular: c = 3, then b = 5 - 3 = 2, then a = 6 - 2 - 3 = 1.
        CoefficientSolver triangular = solved(new double[]{1, 1, 1, 6}, new double[]{0, 1, 1, 5}, new double[]{0, 0, 1, 3});
        assertEquals(1, triangular.getCoefficientA(), 1e-9);
        assertEquals(2, triangular.getCoefficientB(), 1e-9);
        assertEquals(3, triangular.getCoefficientC(), 1e-9);

        // The second row is twice the first, so the system has no unique solution.
        CoefficientSolver singular = solved(new double[]{1, 2, 3, 1}, new double[]{2, 4, 6, 2}, new double[]{0, 1, 1, 1});
        assertFalse(Double.isFinite(singular.getCoefficientA()));
    }
}
