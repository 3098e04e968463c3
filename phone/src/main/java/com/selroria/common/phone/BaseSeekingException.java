package com.selroria.common.phone;

/**
 * Thrown when failed to find the address of the base associated with an identity.
 */
public class BaseSeekingException extends Exception {
   
   /**
    * Fixed so serialized instances stay compatible as the class changes.
    */
   private static final long serialVersionUID = 6207938092053734554L;

   /**
    * Constructs an BaseSeekingException with the given detail message.
    * 
    * @param msg Detail message.
    */
   BaseSeekingException(String msg) {
      // Constructors are package-private, so only code in this package can raise this exception.
      super(msg);
   }
   
   /**
    * Constructs an BaseSeekingException with the given detail message and the root cause.
    * 
    * @param msg Detail message.
    * @param cause Root cause of the problem.
    */
   BaseSeekingException(String msg, Exception cause) {
      super(msg, cause);
   }
}
