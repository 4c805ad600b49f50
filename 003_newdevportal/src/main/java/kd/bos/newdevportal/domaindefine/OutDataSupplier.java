package kd.bos.newdevportal.domaindefine;

/**
 * 提供列表数据的方法：按过滤条件、行类型和排序表达式返回数据行
 *
 * @param <F> 过滤条件
 * @param <T> 行类型
 * @param <O> 排序表达式
 * @param <R> 数据行
 */
@FunctionalInterface
public interface OutDataSupplier<F, T, O, R> {
    /**
     * The single abstract method lets a lambda or a method reference serve as the supplier.
     */
    R apply(F filter, T type, O orderExpr);
}
