/*
 * Holds one battery reading as plain fields that BatteryInfoTask fills from the battery-changed
 * broadcast and BatteryStatusResult turns into JSON. An int the broadcast lacks is stored as -1,
 * the two current fields stay 0 when they are not read, and technology may be null.
 */
package in.dortavel.otex.diagnose.service;

public class BatteryStatus {

  public int health;

  public int level;

  public int scale;

  public int temperature;

  public int voltage;

  public long currentAverage;

  public long currentNow;

  public String technology;

  public int plugged;

  public void setCurrentAverage(long currentAverage) {
    this.currentAverage = currentAverage;
  }

  public void setCurrentNow(long currentNow) {
    this.currentNow = currentNow;
  }

  public void setTechnology(String technology) {
    this.technology = technology;
  }

  public void setPlugged(int plugged) {
    this.plugged = plugged;
  }

  public int getHealth() {
    return this.health;
  }

  public void setHealth(int health) {
    this.health = health;
  }

  public int getLevel() {
    return this.level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getScale() {
    return this.scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public int getTemperature() {
    return this.temperature;
  }

  public void setTemperature(int temperature) {
    this.temperature = temperature;
  }

  public int getVoltage() {
    return this.voltage;
  }

  public void setVoltage(int voltage) {
    this.voltage = voltage;
  }
}
