/*
 * Holds three public integer settings, puts them back to fixed defaults through reset both at
 * construction and on demand, and renders them as one comma-separated line.
 */
package IxriRo;

class Argon2Parameters {

    public int iterations;
    public int parallelism;
    /**
     * Kept as an exponent rather than a size; toString prints it unchanged.
     */
    public int memoryExponent;

    public Argon2Parameters() {
        reset();
    }

    public void reset() {
        iterations = 3;
        parallelism = 4;
        memoryExponent = 16;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Iterations = ");
        sb.append(iterations);
        sb.append(", Parallelism = ");
        sb.append(parallelism);
        sb.append(", Memory size exponent = ");
        sb.append(memoryExponent);

        return sb.toString();
    }
}
