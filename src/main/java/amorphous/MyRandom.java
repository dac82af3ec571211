package amorphous;

import java.util.Random;

/**
 * <h3>MyRandom</h3>
 *
 * Wrapper for Java's <code>Random</code> class. We need to have a way of
 * getting easy access to the seed for random number generation from anywhere in
 * the application.
 *
 */
public class MyRandom  {

    private Random random;
    private long randSeed;

    public long getSeed() {
        return this.randSeed;

    }

    /**
     * Seeding from the clock makes each run differ, and getSeed exposes that seed so a run can be
     * reproduced.
     */
    public MyRandom() {
        this.initNormal();
    }

    public int nextInt(int n) {
        // Random.nextInt throws IllegalArgumentException for n <= 0, and a negative n is also
        // reported on stdout first.
        if (n < 0) {
            System.out.println("Error");
        }
        return this.random.nextInt(n);
    }

    public double nextDouble() {
        return this.random.nextDouble();

    }

    private void initDebug() {
        System.out.println("Be carefull, "
                + "0 seed must only be used for debugging!");
        this.random = new Random(0);
    }

    private void initNormal() {
        this.randSeed = System.currentTimeMillis();
        this.random = new Random(this.randSeed);
    }

    public boolean nextBoolean() {
        return this.random.nextBoolean();
    }

    public double nextGaussian(double mean, double std) {


        // This scales a standard normal draw; for example, mean 2, std 0.5 and a draw of 1.0 give
        // 2.5.
        return this.random.nextGaussian() * std + mean;
    }

}
