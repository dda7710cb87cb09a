package integral;

import com.garderel.wave.Waveform;

public class Trapezoidal {
// Get the area under the curve of the points in the waveform,
// scaled by volts per count and the sample interval in seconds.
public static double integrate(Waveform w, double voltsPerCount) {
  int num = w.getNumSamples();
  double sum = w.getSample(0) + w.getSample(num - 1);
  for (int i = 1; i < num - 1; i++) {
    sum += 2.0f * w.getSample(i);
  }
  sum = (sum * voltsPerCount * (w.getMicrosecsPerSample() / 1E06))/2.0;
  return sum;
}

public static double integrate(double[] vals, double deltaSecs) {
  int num = vals.length;
  // Fewer than two values span no interval, so the area is 0.
  if (num < 2) return 0.;
  double integral = vals[0] + vals[num-1];
  for (int i = 1; i < num - 1; i++) {
    integral += 2. * vals[i];
  }
  // For example, {1, 2, 3} with deltaSecs 0.5 gives (1 + 3 + 2*2) * 0.5 / 2 = 2.0.
  integral = integral * deltaSecs / 2.;
  return(integral);
}

}
