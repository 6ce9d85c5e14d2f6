/*
 * Empty public class in the pelsavel package, with no fields or methods.
 */
package components.pelsavel;

public class Version {

}
