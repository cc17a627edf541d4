// Stand-in for the game's class (not the real game): only what the mod uses.
package net.minecraft.client.render.culling;

import org.lwjgl.opengl.GL11;

/**
 * Six view planes {a, b, c, d} in camera-relative space: a point p is inside a plane when
 * a*p.x + b*p.y + c*p.z + d > 0. Planes come from the current GL projection and modelview.
 */
public class FrustumData {
    public static final int RIGHT = 0;
    public static final int LEFT = 1;
    public static final int BOTTOM = 2;
    public static final int TOP = 3;
    public static final int BACK = 4;
    public static final int FRONT = 5;

    public float[][] frustumData = new float[6][16];
    public final float[] projectionMatrix = new float[16];
    public final float[] modelviewMatrix = new float[16];
    public final float[] clippingMatrix = new float[16];

    /** Reads the current GL matrices and extracts the planes. */
    public void calculateFromGL() {
        GL11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, this.projectionMatrix);
        GL11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, this.modelviewMatrix);
        this.calculate(this.projectionMatrix, this.modelviewMatrix);
    }

    /** Extracts the planes from column-major projection and modelview matrices. */
    public void calculate(float[] projection, float[] modelview) {
        float[] clip = this.clippingMatrix;
        for (int column = 0; column < 4; ++column) {
            for (int row = 0; row < 4; ++row) {
                float sum = 0.0F;
                for (int k = 0; k < 4; ++k) {
                    sum += projection[k * 4 + row] * modelview[column * 4 + k];
                }
                clip[column * 4 + row] = sum;
            }
        }
        this.setPlane(RIGHT, clip[3] - clip[0], clip[7] - clip[4], clip[11] - clip[8], clip[15] - clip[12]);
        this.setPlane(LEFT, clip[3] + clip[0], clip[7] + clip[4], clip[11] + clip[8], clip[15] + clip[12]);
        this.setPlane(BOTTOM, clip[3] + clip[1], clip[7] + clip[5], clip[11] + clip[9], clip[15] + clip[13]);
        this.setPlane(TOP, clip[3] - clip[1], clip[7] - clip[5], clip[11] - clip[9], clip[15] - clip[13]);
        this.setPlane(BACK, clip[3] - clip[2], clip[7] - clip[6], clip[11] - clip[10], clip[15] - clip[14]);
        this.setPlane(FRONT, clip[3] + clip[2], clip[7] + clip[6], clip[11] + clip[10], clip[15] + clip[14]);
    }

    private void setPlane(int index, float a, float b, float c, float d) {
        float length = (float) Math.sqrt(a * a + b * b + c * c);
        if (length == 0.0F) {
            length = 1.0F;
        }
        float[] plane = this.frustumData[index];
        plane[0] = a / length;
        plane[1] = b / length;
        plane[2] = c / length;
        plane[3] = d / length;
    }

    /** Whether a camera-relative box is at least partly inside all six planes. */
    public boolean isBoxInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        for (int i = 0; i < 6; ++i) {
            float[] p = this.frustumData[i];
            double x = p[0] >= 0.0F ? maxX : minX;
            double y = p[1] >= 0.0F ? maxY : minY;
            double z = p[2] >= 0.0F ? maxZ : minZ;
            if (p[0] * x + p[1] * y + p[2] * z + p[3] <= 0.0) {
                return false;
            }
        }
        return true;
    }
}
