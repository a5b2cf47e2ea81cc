// Stand-in for the page model of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PageResult<T> implements Serializable {

    private long total;
    private Integer page;
    private Integer size;
    private List<T> items;

    public static <T> PageResult<T> of(long total, Integer page, Integer size, List<T> items) {
        return new PageResult<>(total, page, size, items);
    }
}
